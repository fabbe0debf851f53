package com.dordatro.desktop.core.search.unit

/** Resume point for the next exhaustive page. */
public data class ExhaustiveCursor(
    val entryIndex: Int,
    val afterSequence: Int,
)
