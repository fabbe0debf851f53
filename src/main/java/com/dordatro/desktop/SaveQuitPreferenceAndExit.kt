package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel

/** Persists the "don't ask again" choice (only when checked) and then exits. */
internal class SaveQuitPreferenceAndExit(
    private val dontAskAgain: Boolean,
    private val shell: AppShellViewModel,
    private val onExit: () -> Unit,
) {
    suspend fun run() {
        // An unchecked box saves nothing, leaving the stored preference unchanged; exit happens
        // either way.
        if (dontAskAgain) shell.saveConfirmQuit(false)
        onExit()
    }
}
