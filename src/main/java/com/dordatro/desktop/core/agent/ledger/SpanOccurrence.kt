package com.dordatro.desktop.core.agent.ledger

/** A span occurrence: the span's handle plus character offsets. */
data class SpanOccurrence(
    val handle: String,
    val charStart: Int,
    val charEnd: Int,
)
