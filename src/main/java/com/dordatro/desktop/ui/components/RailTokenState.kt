package com.dordatro.desktop.ui.components

/**
 * The state of a [RailToken]: [Live] or [Halted].
 */
 public enum class RailTokenState { Live, Halted }
