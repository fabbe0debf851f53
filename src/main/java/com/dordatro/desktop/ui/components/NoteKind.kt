package com.dordatro.desktop.ui.components

/** Severity of a system notice. */
internal enum class NoteKind { Info, Warn, Error }
