package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.app.shell.QuitConfirmDialog
import com.dordatro.desktop.core.agent.prompt.HelpDocsSearchPrompt
import com.dordatro.desktop.core.settings.SettingsRememberedPromptChoices
import kotlinx.coroutines.launch

private fun setReportsEnabled(runtime: AppRuntime, dependencies: AppDependencies, enabled: Boolean) {
    // Launched on the runtime scope, so the write is not cancelled when the calling UI leaves
    // composition.
    runtime.scope.launch { dependencies.settingsStore.update { settings -> settings.copy(reportsEnabled = enabled) } }
}

private fun setHelpDocsSearchAllowed(runtime: AppRuntime, dependencies: AppDependencies, allowed: Boolean) {
    runtime.scope.launch {
        // Remember "allow" when permitted; otherwise clear the remembered choice.
        SettingsRememberedPromptChoices.setRemembered(
            dependencies.settingsStore,
            HelpDocsSearchPrompt.KIND,
            HelpDocsSearchPrompt.ALLOW.takeIf { allowed }
        )
    }
}

/**
 * Registers the macOS quit handler so it raises the quit question. The request is forwarded through
 * an updated `State` so the handler, registered once, always runs the latest closure.
 */
@Composable
private fun MacQuitHandler(request: () -> Unit) {
    val currentRequest = rememberUpdatedState(request)
    DisposableEffect(Unit) {
        // Registered once; the handler reads the current closure at call time, so a new request
        // lambda needs no re-registration.
        com.dordatro.desktop.platform.MacApp.setQuitHandler { currentRequest.value() }
        // Clearing on dispose stops the platform from calling into a composition that has left.
        onDispose { com.dordatro.desktop.platform.MacApp.setQuitHandler(null) }
    }
}

/**
 * Shown while a quit is requested. When [confirm] is off the app exits straight away and nothing is
 * rendered; otherwise the quit confirmation dialog is shown, and confirming it exits the app.
 */
@Composable
private fun QuitQuestion(prompt: QuitPrompt, confirm: Boolean, shell: AppShellViewModel, onExit: () -> Unit) {
    if (!prompt.requested) return
    val scope = rememberCoroutineScope()
    if (!confirm) {
        // Exiting from an effect keeps the side effect out of composition, and the Unit key runs
        // it once per request.
        LaunchedEffect(Unit) { onExit() }
        return
    }
    QuitConfirmDialog(
        { dontAskAgain ->
            scope.launch {
                // The "don't ask again" choice is applied before onExit so it is recorded before
                // the app goes away.
                if (dontAskAgain) shell.setConfirmQuit(false)
                onExit()
            }
        },
        prompt.cancel
    )
}

/**
 * Registers the macOS "Settings…" handler so it opens the in-app Settings panel. Forwards through
 * an updated `State` so the handler always runs the latest closure.
 */
@Composable
private fun MacSettingsHandler(open: () -> Unit) {
    val currentOpen = rememberUpdatedState(open)
    DisposableEffect(Unit) {
        com.dordatro.desktop.platform.MacApp.setSettingsHandler { currentOpen.value() }
        onDispose { com.dordatro.desktop.platform.MacApp.setSettingsHandler(null) }
    }
}
