package com.dordatro.desktop.core.reporting

import kotlinx.serialization.Serializable

/** The serializable state behind the gate. */
@Serializable
data class GateState(
    val day: String = "",
    val month: String = "",
    val usageThisMonth: Int = 0,
    val flowToday: Int = 0,
    val failuresToday: Int = 0,
    val failuresThisMonth: Int = 0,
    val lastQueued: Map<String, String> = emptyMap(),
    val repeats: Map<String, Int> = emptyMap(),
    val heldUsage: Int = 0,
    val heldFailures: Map<String, Int> = emptyMap(),
    val activeDay: String = "",
    val notesToday: Int = 0,
)
