package com.dordatro.desktop.core.agent.plan

/** An unresolved reference in a submitted plan: the phrase, the reason and the candidate handles. */
data class UnresolvedWire(
    val phrase: String,
    val material: Boolean,
    val reason: String,
    val candidateHandles: List<String>,
)
