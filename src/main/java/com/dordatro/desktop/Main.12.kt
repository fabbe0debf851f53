package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.app.shell.SidebarAccountRow
import com.dordatro.desktop.app.shell.SidebarAccountRowButton
import com.dordatro.desktop.app.shell.appIconPainter
import com.dordatro.desktop.app.shell.openSidebarAccountRow
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.platform.LocalStateReset
import com.dordatro.desktop.core.update.AppExit
import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskChatsSidebar
import com.dordatro.desktop.features.ask.AskUiState
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator
import com.dordatro.desktop.features.settings.PlanBillingViewModel
import com.dordatro.desktop.ui.design.DordatroSizes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main() {
    val reportingInit = initReporting(openLog = ::openLog, buildComponents = ::buildReportingComponents)
    // reporting is null unless reporting setup came back Ready, while fileLogger is read from
    // every init result and serves as the fallback logger.
    val reporting = (reportingInit as? ReportingInit.Ready)?.components
    val fileLogger = reportingInit.fileLogger
    val debugReset = LocalStateReset()

    application {
        // Remembered so the runtime and its dependencies are built once, not on every
        // recomposition of the application block.
        val runtime = remember {
            val logger = reporting?.logger ?: fileLogger
            AppRuntime(
                logger = logger,
                exitApplication = AppExit {
                    exitApplication()
                    // Force the process down if it is still alive after a short grace period.
                    thread(isDaemon = true, name = "dordatro-update-exit") {
                        // The thread is a daemon, so this sleep never keeps the JVM alive when
                        // exitApplication() shuts it down normally; exitProcess(0) runs only if
                        // the process is still up after 5 seconds.
                        Thread.sleep(5000L)
                        exitProcess(0)
                    }
                },
                reporting = reporting,
                dependenciesFactory = { runtimeLogger -> appDependencies(reporting, runtimeLogger) },
            )
        }
        // Keyed on Unit, so the effect starts once and its dispose step runs only when the
        // application content leaves composition.
        DisposableEffect(Unit) { runtimeEffect(runtime, reporting, this) }
        val onboarding = remember { OnboardingCoordinator() }
        val quitRequested = remember { mutableStateOf(false) }
        // The window close button and the macOS quit handler share this one callback, so both take
        // the same quit path and update quitRequested.
        val requestQuit = { quitApp(runtime, this, quitRequested) }
        MacQuitHandler(requestQuit)
        val contactRequest = remember { mutableStateOf<ContactSupportRequest?>(null) }
        val windowIcon = remember { appIconPainter() }

        Window(
            onCloseRequest = requestQuit,
            title = "Dordatro",
            state = rememberWindowState(
                width = DordatroSizes.windowDefaultWidth,
                height = DordatroSizes.windowDefaultHeight,
            ),
            icon = windowIcon,
        ) {
            mainWindowContent(
                runtime,
                onboarding,
                this@application,
                contactRequest,
                debugReset,
                requestQuit,
                quitRequested,
                this,
            )
        }
    }
}

private fun showAnnouncement(dependencies: AppDependencies, text: String) {
    dependencies.announcements.show(text)
}

private fun DisposableEffectScope.aiSettingsEffect(aiSettingsScope: CoroutineScope): DisposableEffectResult =
    onDispose { aiSettingsScope.cancel() }

private fun onBrainsPicked(
    shellViewModel: AppShellViewModel,
    classicImportOpen: MutableState<Boolean>,
    ids: List<BrainId>,
) {
    // Close the classic importer and open the first picked brain, if any.
    classicImportOpen.value = false
    // An empty list only closes the importer and opens no brain.
    ids.firstOrNull()?.value?.let { shellViewModel.openBrain(it) }
}

@Composable
private fun SidebarAccountRowItem(
    row: SidebarAccountRow,
    shownDaysLeft: Int?,
    shellViewModel: AppShellViewModel,
    planBillingViewModel: PlanBillingViewModel,
    dependencies: AppDependencies,
) {
    SidebarAccountRowButton(
        row = row,
        daysLeft = shownDaysLeft,
        onClick = { openSidebarAccountRow(row, shellAction(shellViewModel), planAction(planBillingViewModel), dependencies.usage) },
    )
}

private fun onAskAction(
    shellViewModel: AppShellViewModel,
    askViewModel: AskViewModel,
    action: AskAction,
) {
    // Only ThreadSelected switches to the Ask screen; every action, including that one, is still
    // forwarded to the Ask view model.
    if (action is AskAction.ThreadSelected) shellViewModel.navigateTo(AppDestination.Ask)
    askViewModel.onAction(action)
}

@Composable
private fun AskSidebar(
    shellViewModel: AppShellViewModel,
    askViewModel: AskViewModel,
    askState: State<AskUiState>,
    destination: AppDestination,
) {
    AskChatsSidebar(
        threads = askState.value.threads,
        // Only highlight the selected chat while the Ask screen is shown.
        selectedThreadId = askState.value.selectedThreadId.takeIf { destination == AppDestination.Ask },
        generatingThreadId = askState.value.runningThreadId,
        onAction = { onAskAction(shellViewModel, askViewModel, it) },
    )
}
