package com.dordatro.desktop.core.agent.plan

/** Wire form of a location hint the planner names for a source. */
data class LocationWire(
    val sourceHandle: String,
    val kind: String,
    val from: Int?,
    val to: Int?,
    val text: String?,
)
