package com.dordatro.desktop.ui.components

/**
 * A token shown in the rail. [key] identifies it; [state] is
 * [RailTokenState.Live] or [RailTokenState.Halted].
 */
 public data class RailToken(
    public val key: String,
    public val label: String,
    public val state: RailTokenState,
)
