package com.dordatro.desktop

/** State and controls for the quit confirmation prompt. */
internal class QuitPrompt(
    val requested: Boolean,
    val request: () -> Unit,
    val cancel: () -> Unit,
)
