package com.dordatro.desktop.ui.components

/** The state of a file in the rail. */
public enum class RailFileState { Inspecting, Mapped, Reading, Read, Cited, Stopped }
