package com.dordatro.desktop.ui.components

/**
 * A token shown in the rail. [id] identifies it; [state] is
 * [RailTokenState.Live] or [RailTokenState.Halted].
 */
 public data class RailToken(
    public val id: String,
    public val text: String,
    public val state: RailTokenState,
)
