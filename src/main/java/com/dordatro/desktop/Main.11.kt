package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.AppStartupState
import com.dordatro.desktop.core.platform.LocalStateReset
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator
import com.dordatro.desktop.ui.components.ContactRequest
import com.dordatro.desktop.ui.components.LocalContactSupport
import com.dordatro.desktop.ui.design.DordatroTheme

// This file holds part of the Main.kt top-level functions. It builds the window
// content: the startup-state switch and the ready-app wiring. The helpers it
// calls are declared in other parts of the file:
//   private fun CenteredMessage(message: String)
//   private fun AssetSetup(runtime: AppRuntime, onboarding: OnboardingCoordinator, upgrade: Boolean, onQuit: () -> Unit)
//   private fun startupErrorMessage(error: AppStartupError): String
//   private fun disposeWindowEffect(runtime: AppRuntime, windowScope: FrameWindowScope, scope: DisposableEffectScope): DisposableEffectResult
//   private fun openContactRequest(contactRequest: MutableState<ContactRequest?>, request: ContactRequest)
//   private fun sendContactRequest(contactRequest: MutableState<ContactRequest?>, request: ContactRequest)
//   ReadyApp
@Composable
private fun windowContent(
    runtime: AppRuntime,
    onboarding: OnboardingCoordinator,
    applicationScope: ApplicationScope,
    contactRequest: MutableState<ContactRequest?>,
    debugReset: LocalStateReset,
    requestQuit: () -> Unit,
    quitRequested: MutableState<Boolean>,
    windowScope: FrameWindowScope,
) {
    // Keyed on Unit, so the window is brought to the front once when this content enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { windowScope.window.toFront() }
    // Keyed on the window, so a different window object runs the old cleanup and registers the
    // effect again.
    DisposableEffect(windowScope.window) { disposeWindowEffect(runtime, windowScope, this) }
    DordatroTheme {
        val startup by runtime.startup.collectAsState()
        // The delegated property is copied into a local val because Kotlin cannot smart-cast a
        // delegated property; without it, the `is` branches could not read `error`, `upgrade` or
        // `workspaceId`.
        val startupState = startup
        when (startupState) {
            AppStartupState.Loading -> CenteredMessage("Loading…")
            is AppStartupState.Failed -> CenteredMessage(startupErrorMessage(startupState.error))
            is AppStartupState.AssetsRequired -> {
                val upgrade = startupState.upgrade
                // Asset setup quits the application directly, with no quit prompt, since that
                // prompt is only built for the Ready state.
                val quit = applicationScope::exitApplication
                AssetSetup(runtime, onboarding, upgrade, quit)
            }
            is AppStartupState.Ready -> {
                val showContact = { request: ContactRequest -> openContactRequest(contactRequest, request) }
                // Only the Ready branch provides contact support; content shown while loading,
                // failed or setting up assets does not get this provider.
                CompositionLocalProvider(LocalContactSupport provides showContact) {
                val exit = applicationScope::exitApplication
                // Reading `quitRequested.value` here makes a change recompose the prompt;
                // dismissing resets it to false.
                val quitPrompt =
                    QuitPrompt(
                        quitRequested.value,
                        requestQuit,
                        { quitRequested.value = false },
                    )
                // A null `contactRequest` means no open request; dismissing sets it back to null.
                val contactPrompt =
                    ContactPrompt(
                        contactRequest.value,
                        { request: ContactRequest -> sendContactRequest(contactRequest, request) },
                        { contactRequest.value = null },
                    )
                ReadyApp(
                    windowScope,
                    runtime,
                    startupState.workspaceId,
                    onboarding,
                    exit,
                    debugReset,
                    quitPrompt,
                    contactPrompt,
                )
                }
            }
        }
    }
}
