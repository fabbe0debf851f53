package com.dordatro.desktop.ui.components

/**
 * The moving element in the rail: [Step] or [None].
 */
 public enum class RailMover { Step, None }
