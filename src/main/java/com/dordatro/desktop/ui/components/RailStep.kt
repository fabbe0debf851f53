package com.dordatro.desktop.ui.components

/**
 * A phase in the agent's progress trail, with its [state] and an optional
 * [result].
 */
 public data class RailStep(
    public val label: String,
    public val state: RailStepState,
    public val result: String? = null,
)
