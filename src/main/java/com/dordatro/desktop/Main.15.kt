package com.dordatro.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingHost
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingViewModel
import java.awt.Desktop

@Composable
private fun MacQuitHandler(request: () -> Unit) {
    // The effect runs once, so this lets the registered handler call the newest request without
    // registering it again.
    val currentRequest by rememberUpdatedState(request)
    DisposableEffect(Unit) {
        // getDesktop throws when the desktop isn't supported, so check first.
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        val supported = desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) ?: false
        if (supported && desktop != null) {
            // The quit is cancelled here and left to the caller to decide.
            desktop.setQuitHandler { _, response ->
                response.cancelQuit()
                currentRequest.invoke()
            }
        }
        onDispose {
            // Cleared only when supported, since changing the handler for an unsupported action
            // throws. Clearing stops a disposed screen from receiving quits.
            if (supported) desktop?.setQuitHandler(null)
        }
    }
}

@Composable
private fun MacSettingsHandler(open: () -> Unit) {
    val currentOpen by rememberUpdatedState(open)
    DisposableEffect(Unit) {
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        val supported = desktop?.isSupported(Desktop.Action.APP_PREFERENCES) ?: false
        if (supported && desktop != null) {
            desktop.setPreferencesHandler { currentOpen.invoke() }
        }
        onDispose {
            if (supported) desktop?.setPreferencesHandler(null)
        }
    }
}

@Composable
private fun CenteredMessage(message: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(message)
    }
}

@Composable
private fun AssetSetup(
    runtime: AppRuntime,
    onboarding: OnboardingCoordinator,
    upgrade: Boolean,
    onQuit: () -> Unit,
) {
    // Created once; later runtime or onboarding values don't replace it.
    val onboardingViewModel = remember {
        OnboardingViewModel(
            runtime = runtime,
            coordinator = onboarding,
        )
    }
    val onboardingState by onboardingViewModel.state.collectAsState()
    // The remembered onAction reference gives the host the same callback on every recomposition.
    OnboardingHost(
        onboardingState,
        remember(onboardingViewModel) { onboardingViewModel::onAction },
        onboarding.enteredSteps,
    )
}
