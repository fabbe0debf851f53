/*
 * Starts the desktop app process and builds its whole Compose window tree. main sets OS
 * properties, the socket directory, device defaults, an optional pending local reset, the file
 * logger, a single-instance lock and reporting, then hands control to Compose's application block.
 * applicationContent creates one AppRuntime and one window. windowContent switches on
 * runtime.startup between loading, failure, asset setup and Ready, and only Ready mounts ReadyApp,
 * which reads the runtime's dependencies and workspace session through requireNotNull. ReadyApp
 * builds the view models, some kept for the session and some rebuilt per active workspace, and
 * passes them down as callbacks and state holders through readyAppContent, DestinationContent and
 * SettingsDestination. Quit and contact requests travel as MutableState values owned by
 * applicationContent.
 */
package com.dordatro.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.AppStartupError
import com.dordatro.desktop.app.AppStartupState
import com.dordatro.desktop.app.announcements.AnnouncementHost
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.AutoSyncComponents
import com.dordatro.desktop.app.composition.ChatComponents
import com.dordatro.desktop.app.composition.DocumentComponents
import com.dordatro.desktop.app.composition.RealAssetSetupOperations
import com.dordatro.desktop.app.composition.RealDownloadsSettingsOperations
import com.dordatro.desktop.app.composition.RealLocalAiSettingsOperations
import com.dordatro.desktop.app.composition.ReportingComponents
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.app.shell.AppMenuBar
import com.dordatro.desktop.app.shell.AppMenuCommands
import com.dordatro.desktop.app.shell.AppShell
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.app.shell.QuitConfirmDialog
import com.dordatro.desktop.app.shell.SettingsScreen
import com.dordatro.desktop.app.shell.SidebarAccountRow
import com.dordatro.desktop.app.shell.SidebarAccountRowButton
import com.dordatro.desktop.app.shell.WindowForeground
import com.dordatro.desktop.app.shell.appIconPainter
import com.dordatro.desktop.app.shell.openSidebarAccountRow
import com.dordatro.desktop.app.shell.sidebarAccountRow
import com.dordatro.desktop.core.agent.prompt.HelpDocsSearchPrompt
import com.dordatro.desktop.core.ai.dordatro.CatalogPrefetch
import com.dordatro.desktop.core.ai.local.LocalModelState
import com.dordatro.desktop.core.billing.TrialState
import com.dordatro.desktop.core.data.document.observeDocumentCountsByBrainOrUnknown
import com.dordatro.desktop.core.data.team.RetiredTeamBrainReason
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.workspace.WorkspaceSession
import com.dordatro.desktop.core.export.AnswerDocumentAssembler
import com.dordatro.desktop.core.export.DocumentLabels
import com.dordatro.desktop.core.export.SaveAnswerAsDocument
import com.dordatro.desktop.core.logging.FileLogger
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.pii.DetectorPreload
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.AwtFilePicker
import com.dordatro.desktop.core.platform.AwtTeamRecoveryPackageDialog
import com.dordatro.desktop.core.platform.LocalDeviceDefaults
import com.dordatro.desktop.core.platform.LocalStateReset
import com.dordatro.desktop.core.platform.NativeTeamRecoveryPackageFiles
import com.dordatro.desktop.core.platform.SingleInstanceLock
import com.dordatro.desktop.core.platform.UnixSocketDirectory
import com.dordatro.desktop.core.product.BackendEnvironment
import com.dordatro.desktop.core.product.DebugAnswerTimer
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.product.SupportedImportCatalog
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.core.settings.SettingsRememberedPromptChoices
import com.dordatro.desktop.core.update.AppExit
import com.dordatro.desktop.core.update.AppVersion
import com.dordatro.desktop.core.warmup.QuestionWarmup
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.features.ask.RunPromptTexts
import com.dordatro.desktop.features.ask.sourceRangeText
import com.dordatro.desktop.features.ask.AskAccountPlan
import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskChatsSidebar
import com.dordatro.desktop.features.ask.AskScreen
import com.dordatro.desktop.features.ask.AskUiState
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.features.ask.DesktopAnswerExporter
import com.dordatro.desktop.features.ask.ThreadListItem
import com.dordatro.desktop.features.autosync.AutoSyncOperations
import com.dordatro.desktop.features.autosync.AutoSyncViewModel
import com.dordatro.desktop.features.brains.BrainAction
import com.dordatro.desktop.features.brains.BrainChatItem
import com.dordatro.desktop.features.brains.BrainDetailScreen
import com.dordatro.desktop.features.brains.BrainDirectoryScreen
import com.dordatro.desktop.features.brains.BrainOverlays
import com.dordatro.desktop.features.brains.BrainViewModel
import com.dordatro.desktop.features.brains.ProtectedNamesViewModel
import com.dordatro.desktop.features.classicimport.ClassicImportDialog
import com.dordatro.desktop.features.classicimport.ClassicImportViewModel
import com.dordatro.desktop.features.documents.DocumentNote
import com.dordatro.desktop.features.documents.DocumentOperations
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsViewModel
import com.dordatro.desktop.features.firstrun.AssetSetupPhase
import com.dordatro.desktop.features.firstrun.AssetSetupScreen
import com.dordatro.desktop.features.firstrun.AssetSetupViewModel
import com.dordatro.desktop.features.firstrun.onboarding.FirstRunTheme
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingHost
import com.dordatro.desktop.features.home.HomeScreen
import com.dordatro.desktop.features.home.HomeViewModel
import com.dordatro.desktop.features.settings.AiSettingsScreen
import com.dordatro.desktop.features.settings.AiSettingsViewModel
import com.dordatro.desktop.features.settings.CurrentPlanUi
import com.dordatro.desktop.features.settings.DeviceStandingBanner
import com.dordatro.desktop.features.settings.DownloadsBanner
import com.dordatro.desktop.features.settings.DownloadsSettingsAction
import com.dordatro.desktop.features.settings.DownloadsSettingsScreen
import com.dordatro.desktop.features.settings.DownloadsSettingsViewModel
import com.dordatro.desktop.features.settings.PlanBillingAction
import com.dordatro.desktop.features.settings.PlanBillingScreen
import com.dordatro.desktop.features.settings.PlanBillingViewModel
import com.dordatro.desktop.features.settings.PrivacySettingsScreen
import com.dordatro.desktop.features.settings.SupportInfo
import com.dordatro.desktop.features.settings.SupportSettingsScreen
import com.dordatro.desktop.features.settings.SyncDevicesViewModel
import com.dordatro.desktop.features.settings.SyncSettingsScreen
import com.dordatro.desktop.features.settings.SyncSettingsViewModel
import com.dordatro.desktop.features.settings.UpdatesSection
import com.dordatro.desktop.features.settings.contactMailto
import com.dordatro.desktop.features.settings.currentPlanOf
import com.dordatro.desktop.features.settings.defaultDeviceDisplayName
import com.dordatro.desktop.features.settings.localAiPresentation
import com.dordatro.desktop.features.settings.reportAnswerMailto
import com.dordatro.desktop.features.settings.supportMailto
import com.dordatro.desktop.features.team.LostBrainBanner
import com.dordatro.desktop.features.team.TeamJoinScreen
import com.dordatro.desktop.features.team.TeamJoinViewModel
import com.dordatro.desktop.features.team.TeamLockedScreen
import com.dordatro.desktop.features.team.TeamOwnerSetupScreen
import com.dordatro.desktop.features.team.TeamOwnerSetupViewModel
import com.dordatro.desktop.features.update.UpdateBanner
import com.dordatro.desktop.features.update.UpdateUiState
import com.dordatro.desktop.features.update.UpdateViewModel
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.ContactRequest
import com.dordatro.desktop.ui.components.ContactSupportDialog
import com.dordatro.desktop.ui.components.JobCardModel
import com.dordatro.desktop.ui.components.LocalContactSupport
import com.dordatro.desktop.ui.components.SidebarPrimaryButton
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.Platform
import java.awt.Desktop
import java.nio.file.Files
import java.time.Instant
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Held for the lifetime of the process so no second copy can start.
private var instanceLock: SingleInstanceLock? = null

/**
 * Grace period before the process exits after an update.
 */
private const val UPDATE_EXIT_GRACE_MILLIS = 5_000L

/**
 * Sets JVM system properties that the macOS AWT toolkit reads, so the native window follows the
 * system light or dark mode and the process shows a name chosen by backend environment. main calls
 * this as its very first step, ahead of any other setup.
 */
private fun setMacAppProperties() {
    // The native window follows the OS appearance. Must be set before the first AWT/Swing init.
    System.setProperty("apple.awt.application.appearance", "system")
    // Process-level app name; staging gets its own name.
    val appName =
        if (BackendEnvironment.current == BackendEnvironment.Production) {
            "Nimbus Desk"
        } else {
            "Nimbus Desk Staging"
        }
    // The production check above picks one of two fixed names; every environment other than
    // Production gets the second one.
    System.setProperty("apple.awt.application.name", appName)
}

/**
 * Process entry point. The order of its steps matters: OS properties come before any AWT use, the
 * pending reset runs before the data directory is resolved, the logger exists before the lock so a
 * second-copy exit can be logged, and reporting starts before application{} so the runtime can use
 * its logger.
 */
@Suppress("MagicNumber")
public fun main() {
    // Runs before UnixSocketDirectory, the logger or Compose touch AWT, so the properties are in
    // place when the toolkit starts.
    setMacAppProperties()
    // The returned value is only checked for null below, to log unix_socket_dir_set once a logger
    // exists; it is not used otherwise.
    val socketDirectory = UnixSocketDirectory.configure()
    // Called before the data directory and UI exist, ahead of the reset and the logger.
    LocalDeviceDefaults.warm()

    // Debug reset runs before anything reads the app data directory.
    val (debugReset, debugResetOutcome) = debugResetAtStart()
    // The same resolved directory feeds the file logger, the instance lock and reporting, so all
    // three agree on one location.
    val appDataDirectory = AppDataDirectory().resolve()
    // This logger serves every step before the UI; applicationContent falls back to it whenever
    // reporting is null.
    val fileLogger = FileLogger.inAppData(appDataDirectory)
    // The reset outcome was produced before any logger existed, so it can only be logged now.
    logDebugReset(fileLogger, debugResetOutcome)
    // A null directory from configure() means nothing is logged about the socket directory.
    if (socketDirectory != null) {
        fileLogger.info("unix_socket_dir_set")
    }
    // Second-copy guard before the UI starts.
    when (val outcome = SingleInstanceLock.tryAcquire(appDataDirectory)) {
        is SingleInstanceLock.Outcome.Acquired -> {
            // Stored in the top-level field so the lock object stays referenced for the rest of
            // the process instead of only inside main.
            instanceLock = outcome.lock
        }

        // Another running copy already holds the lock for this data directory.
        SingleInstanceLock.Outcome.HeldByAnotherCopy -> {
            // Logged through the file logger only; reporting has not started yet, so this exit
            // sends nothing through it.
            fileLogger.info("app_second_copy_exit")
            // Exits with status 0 before any window or reporting exists, so the second copy leaves
            // no UI behind.
            exitProcess(0)
        }

        // Startup carries on in this case, and nothing here stops another copy from starting as
        // well.
        SingleInstanceLock.Outcome.Unavailable -> {
            // Degraded isolation: the app still opens, but we warn.
            fileLogger.warn("app_instance_lock_unavailable")
        }
    }
    // Reporting comes online before the UI, sharing the same file logger.
    val reporting =
        ReportingComponents.start(
            appDataDirectory = appDataDirectory,
            fileLogger = fileLogger,
        )

    // application{} runs the Compose desktop event loop; the whole UI, including the runtime and
    // its shutdown, lives inside this block.
    application {
        // Passes this ApplicationScope down so both the quit path and the update exit can call
        // exitApplication().
        applicationContent(
            reporting = reporting,
            fileLogger = fileLogger,
            debugReset = debugReset,
            applicationScope = this,
        )
    }
}

/**
 * The application's content: the runtime, its lifetime, the quit and contact state and the main
 * window with the startup states.
 */
@Composable
private fun applicationContent(
    reporting: ReportingComponents?,
    fileLogger: Logger,
    debugReset: LocalStateReset?,
    applicationScope: ApplicationScope,
) {
    // remember with no key builds one AppRuntime for the life of applicationContent, so
    // recompositions reuse the same runtime, scope and startup flow.
    val runtime = remember {
        // Reporting's logger is preferred when reporting started; a null reporting falls back to
        // the plain file logger.
        val logger = reporting?.logger ?: fileLogger
        // The dependencies factory receives the runtime's logger, so appDependencies uses the same
        // logger the runtime chose.
        AppRuntime(
            logger = logger,
            appExit = AppExit {
                // Asks Compose to close its windows and leave the application loop first; the
                // thread below is only a fallback.
                applicationScope.exitApplication()
                // Force the process down if it is still alive after a short grace period.
                thread(isDaemon = true, name = "dordatro-update-exit") {
                    // The thread is a daemon, so this sleep never keeps the JVM alive when
                    // exitApplication() shuts it down normally; exitProcess(0) runs only if
                    // the process is still up after the grace period.
                    Thread.sleep(UPDATE_EXIT_GRACE_MILLIS)
                    // Reached only if the process is still running after UPDATE_EXIT_GRACE_MILLIS,
                    // that is 5,000 ms after exitApplication() was asked for.
                    exitProcess(0)
                }
            },
            reporting = reporting,
            dependenciesFactory = { runtimeLogger -> appDependencies(reporting, runtimeLogger) },
        )
    }
    // Keyed on Unit, so start() runs once when applicationContent enters composition and the
    // returned disposer runs once when it leaves.
    DisposableEffect(Unit) { runtimeEffect(runtime, reporting, this) }
    // One coordinator for the whole application, shared by AssetSetup and ReadyApp, so onboarding
    // state survives the switch from asset setup to the ready app.
    val onboarding = remember { OnboardingCoordinator() }
    // Owned here rather than inside the window so the window close button, the macOS quit handler
    // and the menu all raise the same flag.
    val quitRequested = remember { mutableStateOf(false) }
    // Rebuilt on every recomposition; MacQuitHandler keeps the newest copy through
    // rememberUpdatedState, so its handler never calls a stale one.
    val requestQuit = { quitApp(runtime, applicationScope, quitRequested) }
    // Registered at application level, outside Window, so the system Quit command reaches the same
    // quitApp path as closing the window.
    MacQuitHandler(requestQuit)
    // null means no contact dialog is open; a non-null request shows ContactSupportDialog once the
    // app is Ready, and clearing it back to null closes the dialog.
    val contactRequest = remember { mutableStateOf<ContactRequest?>(null) }
    // Remembered so the icon painter is built once, not on every recomposition of the window.
    val windowIcon = remember { appIconPainter() }

    // Closing the window never exits directly: onCloseRequest goes through requestQuit, which
    // before Ready exits at once and in Ready only raises the confirmation flag.
    Window(
        onCloseRequest = requestQuit,
        title = "Dordatro",
        state = rememberWindowState(
            width = DordatroSizes.windowDefaultWidth,
            height = DordatroSizes.windowDefaultHeight,
        ),
        icon = windowIcon,
    ) {
        // Runs once after the window's first composition: MainWindowMinimumSize is constructed
        // with this window scope and then invoked inside the effect's coroutine.
        LaunchedEffect(Unit) { MainWindowMinimumSize(this@Window)() }
        // Arguments are positional and must follow windowContent's parameter order; this is the
        // FrameWindowScope that windowContent uses for its window effects.
        windowContent(
            runtime,
            onboarding,
            applicationScope,
            contactRequest,
            debugReset,
            requestQuit,
            quitRequested,
            this,
        )
    }
}

/** Builds the app's dependencies, reporting usage through [reporting] when it is on. */
private fun appDependencies(reporting: ReportingComponents?, logger: Logger): AppDependencies =
    AppDependencies.create(
        logger = logger,
        usage = reporting?.usage ?: UsageReporter.None,
    )

/** Starts [runtime]; the returned result shuts it down, then [reporting]. */
private fun runtimeEffect(
    runtime: AppRuntime,
    reporting: ReportingComponents?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Called synchronously in the effect body, once, when applicationContent first composes;
    // progress afterwards is seen only through runtime.startup.
    runtime.start()
    // Compose keeps this result and invokes it when the effect leaves composition, which happens
    // when the application content goes away.
    return MainRuntimeDisposer(runtime, reporting)
}

/** Once the app is ready, quitting goes through a confirmation instead of exiting at once. */
private fun quitApp(runtime: AppRuntime, applicationScope: ApplicationScope, quitRequested: MutableState<Boolean>) {
    // quitRequested is only read in the Ready branch of windowContent, where QuitQuestion is
    // drawn, so raising it in any other state would show nothing.
    if (runtime.startup.value is AppStartupState.Ready) {
        // Only raises the flag; QuitQuestion then either exits at once or shows the confirmation,
        // depending on the confirm-quit setting.
        quitRequested.value = true
    } else {
        // Loading, Failed and AssetsRequired have no confirmation dialog, so a quit request in
        // those states ends the application immediately.
        applicationScope.exitApplication()
    }
}

/**
 * Hands the window to the dependencies so sign-in can bring it to the front; the result clears it
 * when the window leaves composition.
 */
private fun disposeWindowEffect(
    runtime: AppRuntime,
    windowScope: FrameWindowScope,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // The foreground handle is set only when dependencies exist at the moment the window first
    // composes.
    runtime.dependencies?.let {
        // The handle pairs the AWT window with the dependencies' logger; if dependencies were
        // still null at this moment, nothing is registered.
        it.setWindowForeground(WindowForeground.of(windowScope.window, it.logger))
    }
    // The disposer is returned whether or not a handle was set above, so leaving composition
    // always runs it.
    return MainWindowForegroundDisposer(runtime)
}

/** Opens the contact prompt on [request]. */
private fun openContactRequest(contactRequest: MutableState<ContactRequest?>, request: ContactRequest) {
    // Assigning replaces any earlier request, so only the newest request is shown; the dialog
    // closes by setting the value back to null.
    contactRequest.value = request
}

/** Opens the contact prompt on [request] from the menu or a screen. */
private fun sendContactRequest(contactRequest: MutableState<ContactRequest?>, request: ContactRequest) {
    // Same assignment as openContactRequest; ContactPrompt receives this one as the callback that
    // opens the dialog with a new request.
    contactRequest.value = request
}

/**
 * Used as BrainViewModel's announce callback; it forwards text to dependencies.announcements, the
 * same object AnnouncementHost draws in the ready window.
 */
private fun showAnnouncement(dependencies: AppDependencies, text: String) {
    dependencies.announcements.show(text)
}

/**
 * Builds a result that cancels aiSettingsScope when the effect is disposed, ending every coroutine
 * launched on that scope.
 */
private fun DisposableEffectScope.aiSettingsEffect(aiSettingsScope: CoroutineScope): DisposableEffectResult =
    onDispose { aiSettingsScope.cancel() }

/**
 * ClassicImportViewModel's onBrainsReady callback: the import sheet closes whatever the result,
 * and with an empty list no brain is opened.
 */
private fun onBrainsPicked(
    shellViewModel: AppShellViewModel,
    classicImportOpen: MutableState<Boolean>,
    ids: List<BrainId>,
) {
    // Close the classic importer and open the first picked brain, if any.
    classicImportOpen.value = false
    // Only the first id is opened, for example ids [b7, b9] open b7; the others are left for the
    // user to find in the brain list.
    ids.firstOrNull()?.let { shellViewModel.openBrain(it) }
}

/**
 * Draws the sidebar account row. A click hands the row to openSidebarAccountRow together with a
 * settings opener, a plan-billing action and the usage reporter, and that function decides what
 * the row opens.
 */
@Composable
private fun SidebarAccountRowItem(
    row: SidebarAccountRow,
    shownDaysLeft: Int?,
    shellViewModel: AppShellViewModel,
    planBillingViewModel: PlanBillingViewModel,
    dependencies: AppDependencies,
) {
    // The countdown passed here is already filtered by the caller, so it is null unless the row is
    // the upgrade row.
    SidebarAccountRowButton(
        row = row,
        trialDaysLeft = shownDaysLeft,
        onClick = { openSidebarAccountRow(row, OpenSettingsAction(shellViewModel), PlanBillingOnAction(planBillingViewModel), dependencies.usage) },
    )
}

/**
 * Handles an action from the chats sidebar. Selecting a thread from another screen first switches
 * to Ask, so the selection becomes visible; every other action is only forwarded.
 */
private fun onAskAction(
    shellViewModel: AppShellViewModel,
    askViewModel: AskViewModel,
    action: AskAction,
) {
    // Navigation comes before the view model sees the action, so the Ask screen is already the
    // destination when the thread selection is applied.
    if (action is AskAction.ThreadSelected) shellViewModel.navigateTo(AppDestination.Ask)
    // Every action, including ThreadSelected, reaches the view model.
    askViewModel.onAction(action)
}

/**
 * Draws the chats list in the toolbar's leading slot. It reads askState.value on each
 * recomposition, so the list, selection and running marker follow the view model's state.
 */
@Composable
private fun AskSidebar(
    shellViewModel: AppShellViewModel,
    askViewModel: AskViewModel,
    askState: State<AskUiState>,
    destination: AppDestination,
) {
    // runningThreadId is passed whatever the destination, unlike the selection.
    AskChatsSidebar(
        threads = askState.value.threads,
        // Only highlight the selected chat while the Ask screen is shown.
        selectedThreadId = askState.value.selectedThreadId.takeIf { destination == AppDestination.Ask },
        runningThreadId = askState.value.runningThreadId,
        onAction = { onAskAction(shellViewModel, askViewModel, it) },
    )
}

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
    debugReset: LocalStateReset?,
    requestQuit: () -> Unit,
    quitRequested: MutableState<Boolean>,
    windowScope: FrameWindowScope,
) {
    // Brings the AWT window to the front once, after its first composition.
    LaunchedEffect(Unit) { windowScope.window.toFront() }
    // Keyed on the AWT window: a different window would dispose the old registration and register
    // the new one.
    DisposableEffect(windowScope.window) { disposeWindowEffect(runtime, windowScope, this) }
    // Theme with default chrome for the startup screens; the ready app adds a second theme layer
    // with the user's appearance, accent, text scale and reduced-motion settings.
    DordatroTheme {
        // Collecting the startup flow here recomposes this block whenever the runtime moves
        // between Loading, Failed, AssetsRequired and Ready.
        val startup by runtime.startup.collectAsState()
        // Copied into a plain local because a delegated property cannot be smart-cast; the when
        // branches below need the casts to read error, upgrade and workspaceId.
        val startupState = startup
        when (startupState) {
            // No shell exists yet in this state, so the window shows only a centred text.
            AppStartupState.Loading -> CenteredMessage("Loading…")
            is AppStartupState.Failed -> CenteredMessage(startupErrorMessage(startupState.error))
            is AppStartupState.AssetsRequired -> {
                // true when setup runs for an existing install instead of a first run; AssetSetup
                // then skips first-run onboarding.
                val upgrade = startupState.upgrade
                // The quit action offered to the setup screen, built from the application scope.
                val quit = ExitApplicationFirst(applicationScope)
                // The shared onboarding coordinator is passed so first-run onboarding can run over
                // the setup screen.
                AssetSetup(runtime, onboarding, upgrade, quit)
            }
            is AppStartupState.Ready -> {
                // Every screen under the provider can open the contact dialog through
                // LocalContactSupport without being handed contactRequest.
                val showContact = { request: ContactRequest -> openContactRequest(contactRequest, request) }
                // Only the Ready branch provides LocalContactSupport, so screens shown in earlier
                // startup states cannot open the contact dialog this way.
                CompositionLocalProvider(LocalContactSupport provides showContact) {
                // Passed to ReadyApp as onCloseWindow; QuitQuestion calls it to actually leave
                // once a quit is confirmed or needs no confirmation.
                val exit = ExitApplicationSecond(applicationScope)
                // Built anew from the current flag on each recomposition, so QuitQuestion always
                // sees whether a quit is pending; the third argument clears the flag.
                val quitPrompt =
                    QuitPrompt(
                        quitRequested.value,
                        requestQuit,
                        { quitRequested.value = false },
                    )
                // Built anew from the current request on each recomposition; the last argument
                // clears the request, which closes the contact dialog.
                val contactPrompt =
                    ContactPrompt(
                        contactRequest.value,
                        { request: ContactRequest -> sendContactRequest(contactRequest, request) },
                        { contactRequest.value = null },
                    )
                // workspaceId is the workspace chosen at startup; ReadyApp follows later switches
                // through the workspace session on its own.
                windowScope.ReadyApp(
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

/**
 * Wires the ready app. Precondition: it is only composed in the Ready state, when
 * runtime.dependencies and runtime.workspaceSession are set, and requireNotNull throws otherwise.
 * View models under a bare remember live for the whole ready session, and plan billing and both
 * sync models use the startup workspaceId. Values keyed on activeWorkspaceId are rebuilt on each
 * workspace switch, together with their per-brain caches.
 */
@Composable
private fun FrameWindowScope.ReadyApp(
    runtime: AppRuntime,
    workspaceId: WorkspaceId,
    onboarding: OnboardingCoordinator,
    onCloseWindow: () -> Unit,
    debugReset: LocalStateReset?,
    quitPrompt: QuitPrompt,
    contactPrompt: ContactPrompt,
) {
    // Throws IllegalArgumentException if called outside the Ready state, where dependencies are
    // not yet set.
    val deps = requireNotNull(runtime.dependencies)
    // Same precondition for the session that holds the active workspace.
    val workspaceSession = requireNotNull(runtime.workspaceSession)
    // Tell onboarding the workspace is open once the initial composition commits.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the flag is set once per ReadyApp composition and is not set again on
        // workspace switches.
        onboarding.workspaceReady.value = true
    }
    // Re-derive the scoped graph from the active workspace, so switching
    // workspaces mounts a fresh, correctly-tenanted shell.
    val active by workspaceSession.activeWorkspace.collectAsState()
    // The key for every workspace-scoped value below.
    val activeWorkspaceId = active.id
    // A new DocumentComponents per active workspace; the caches, the auto-sync lookup and the
    // documents lookup keyed on it are rebuilt along with it.
    val documentComponents = remember(activeWorkspaceId) { deps.documentComponents(activeWorkspaceId) }
    // Used by the Ask view model and startup recovery, both rebuilt or rerun for each workspace.
    val chatComponents = remember(activeWorkspaceId) { deps.chatComponents(activeWorkspaceId) }

    // Per-brain view-model caches, rebuilt on a workspace switch.
    val documentsViewModels = remember(activeWorkspaceId) { linkedMapOf<BrainId, DocumentsViewModel>() }
    // Filled on demand by ProtectedNamesViewModelProvider; a new empty map per workspace drops the
    // old workspace's view models.
    val protectedNamesViewModels = remember(activeWorkspaceId) { linkedMapOf<BrainId, ProtectedNamesViewModel>() }
    // Restarts on each workspace switch; changing the key cancels a run still in progress for the
    // previous workspace.
    LaunchedEffect(activeWorkspaceId) {
        // Recovery finishes before auto-sync is started below.
        runStartupRecovery(deps, activeWorkspaceId, documentComponents, chatComponents)
        // A failure to start auto-sync must not abort the launch; it is only logged.
        runCatching {
            // A null result from autoSyncComponents skips start(); any exception is turned into
            // the warning below instead of ending this effect.
            deps.autoSyncComponents(runtime.scope, activeWorkspaceId)?.start()
        }.onFailure { failure ->
            deps.logger.warn("auto_sync_start_failed", "cause" to failure::class.simpleName)
        }
    }
    // Bare remember: built once for the ready session and kept across workspace switches,
    // following them through workspaceSession and the per-id repository lookups.
    val shell = remember {
        AppShellViewModel(
            scope = runtime.scope,
            brainRepositoryFor = deps::brainRepository,
            workspaceRepository = deps.workspaceRepository,
            workspaceSession = workspaceSession,
            clock = deps.clock,
            logger = requireNotNull(runtime.dependencies).logger,
            settingsStore = deps.settingsStore,
            runLifecycle = deps.runLifecycle,
            documentRepositoryFor = { id -> deps.documentComponents(id).repository },
            usage = deps.usage,
            recheckTeamLock = { id -> deps.recheckTeamLock(id, runtime.scope) },
            teamWorkspaceLocked = deps.teamWorkspaceLocked,
        )
    }
    // Also kept across workspace switches; every lookup takes a workspace id as an argument rather
    // than holding one.
    val brains = remember {
        BrainViewModel(
            scope = runtime.scope,
            brainRepositoryFor = deps::brainRepository,
            documentRepositoryFor = { id -> deps.documentComponents(id).repository },
            workspaceSession = workspaceSession,
            onBrainOpened = shell::openBrain,
            onBrainDeleted = shell::onBrainDeleted,
            settingsStore = deps.settingsStore,
            // Per-brain role from the brain's team membership; a brain outside a team is the
            // member's own.
            brainRoleFor = { workspaceId, brainId ->
                deps.teamBrainRole(workspaceId, brainId, runtime.scope)
            },
            brainKeyChangingFor = { workspaceId, brainId ->
                deps.teamBrainKeyChanging(workspaceId, brainId, runtime.scope)
            },
            brainDeleterFor = { workspaceId ->
                deps.brainDeleter(workspaceId, runtime.scope)
            },
            announce = { text -> showAnnouncement(deps, text) },
        )
    }
    // Kept for the session; it resolves repositories per workspace id through these lookups.
    val home =
        remember {
            HomeViewModel(
                scope = runtime.scope,
                repository = deps::brainRepository,
                documentRepository = { id -> deps.documentComponents(id).repository },
                session = workspaceSession,
                preferences = deps.settingsStore,
            )
        }
    // Rebuilt per workspace because askViewModel reads the active workspace id once at
    // construction and binds workspace-scoped parts to it.
    val ask = remember(activeWorkspaceId) {
        askViewModel(runtime, deps, chatComponents, documentComponents, workspaceSession)
    }
    // The AI-settings view model runs on its own supervisor job, a child of
    // runtime.scope, which is cancelled when the active workspace changes.
    val aiSettingsScope = remember(activeWorkspaceId) {
        // A SupervisorJob's children fail on their own, so one failed settings coroutine does not
        // cancel the others; with the runtime's Job as parent, it is also cancelled when the
        // runtime's scope is.
        CoroutineScope(runtime.scope.coroutineContext + SupervisorJob(runtime.scope.coroutineContext[Job]))
    }
    // Keyed on the scope: when the workspace changes, the old scope's disposer runs and the new
    // scope gets its own.
    DisposableEffect(aiSettingsScope) {
        AiSettingsScopeDisposer(aiSettingsScope)
    }
    // Keyed on the scope, which itself follows activeWorkspaceId, so the view model and its
    // workspace-bound ports are rebuilt together and the old one's coroutines are cancelled.
    val aiSettings = remember(aiSettingsScope) {
        AiSettingsViewModel(
            scope = aiSettingsScope,
            settingsStore = deps.settingsStore,
            providerSettings = deps.aiProviderSettings,
            dordatro = deps.aiSettingsPorts(activeWorkspaceId),
            agent = deps.agentSettingsPorts(activeWorkspaceId),
            logger = deps.logger,
            // Route eligibility checks exist only when account identity is configured;
            // otherwise this is null.
            routeEligibility = if (deps.accountIdentityConfigured) {
                { route -> deps.routeEligibility.check(activeWorkspaceId, route) }
            } else {
                // With no account identity configured, AiSettingsViewModel receives no eligibility
                // check at all.
                null
            },
            // Local-LLM settings ops; null when this build has no local LLM components.
            localAi = deps.localLlmComponents()?.let { RealLocalAiSettingsOperations(it) },
            ownKey = deps.ownKeySettingsPorts(),
        )
    }
    // null when there are no asset components; the Downloads pane then shows the loading message
    // and the downloads banner stays hidden.
    val downloadsSettings = remember {
        deps.assetComponents()?.let { assets ->
            DownloadsSettingsViewModel(
                scope = runtime.scope,
                ports = RealDownloadsSettingsOperations(assets),
                logger = deps.logger,
            )
        }
    }
    // Bound to workspaceId, the workspace from startup, and kept across switches; the device name
    // is supplied lazily through the lambda.
    val planBilling = remember {
        PlanBillingViewModel(
            scope = runtime.scope,
            ports = deps.planBillingPorts(workspaceId) { defaultDeviceDisplayName() },
            usage = deps.usage,
            logger = deps.logger,
        )
    }
    // Also bound to the startup workspaceId and kept for the ready session.
    val syncSettings = remember {
        SyncSettingsViewModel(runtime.scope, deps, workspaceId)
    }
    // Same binding as syncSettings: the startup workspaceId, for the whole ready session.
    val syncDevices = remember {
        SyncDevicesViewModel(runtime.scope, deps, workspaceId)
    }
    // Wraps runtime.updateCoordinator, so update progress belongs to the runtime rather than to
    // any workspace.
    val update = remember { UpdateViewModel(runtime.scope, runtime.updateCoordinator) }
    // Collected here so ReadyApp recomposes on update changes.
    val updateUiState by update.uiState.collectAsState()
    // One scoped auto-sync engine per workspace; null when it can't be built.
    val autoSync = remember(activeWorkspaceId) {
        // Built separately from the start() call in the effect above; any exception becomes null,
        // which makes the auto-sync view model null for every brain in this workspace.
        runCatching { deps.autoSyncComponents(runtime.scope, activeWorkspaceId) }.getOrNull()
    }
    // One auto-sync view model per brain, emptied on each workspace switch.
    val autoSyncViewModels = remember(activeWorkspaceId) { linkedMapOf<BrainId, AutoSyncViewModel>() }
    // Null per brain when auto-sync or the workspace's auto-sync repository isn't available.
    val autoSyncViewModelFor: (BrainId) -> AutoSyncViewModel? =
        remember(autoSync, documentComponents, autoSyncViewModels, runtime, deps) {
            { brainId: BrainId ->
                val components = autoSync
                // The workspace's auto-sync repository; null also turns auto-sync off for every
                // brain.
                val repo = documentComponents.autoSyncRepository
                // Both parts are needed; with either missing the lookup returns null and the brain
                // screen gets no auto-sync state.
                if (components != null && repo != null) {
                    // getOrPut builds one view model per brain on first request and returns the
                    // cached one after that.
                    autoSyncViewModels.getOrPut(brainId) {
                        // Positional arguments; the scheduler, gate and activity come from this
                        // workspace's auto-sync components.
                        AutoSyncViewModel(
                            runtime.scope,
                            brainId,
                            repo,
                            deps.settingsStore,
                            components.scheduler.state,
                            components.gate.state(),
                            components.activity,
                            AutoSyncOperations(
                                SyncFolderPicker(documentComponents)::pick,
                                AutoSyncNowAction(components),
                                CatchUpAfterReviveAction(documentComponents)::invoke,
                            ),
                            deps.clock,
                            deps.logger,
                        )
                    }
                } else {
                    // The caller shows the brain without auto-sync in this case.
                    null
                }
            }
        }
    // Keyed on the cache and on the workspace-scoped components, so a switch yields a new lookup
    // bound to the new caches.
    val documentsViewModelFor = remember(documentsViewModels, runtime, deps, documentComponents, autoSync) {
        { brainId: BrainId ->
            documentsViewModels.getOrPut(brainId) {
                // Passes autoSync so the documents view model knows whether auto-sync consent
                // exists in this workspace.
                documentsViewModel(runtime, deps, documentComponents, brainId, autoSync)
            }
        }
    }
    // Recomposition follows shell, brain and Ask state; the values feed the addable-brain check
    // and the theme below.
    val shellState by shell.uiState.collectAsState()
    // Read for addableBrain's permission check.
    val brainState by brains.uiState.collectAsState()
    // Kept as a delegated read so ReadyApp recomposes on Ask changes.
    val askState by ask.uiState.collectAsState()
    // Mac app-menu Settings… opens the app's Settings screen.
    MacSettingsHandler { shell.openSettings() }

    // The selected brain's canAddFiles gates whether the composer can offer
    // file attach / drag-drop / import.
    val addableBrain = (shellState.destination as? AppDestination.BrainDetail)
        ?.let { destination ->
            destination.brainId.takeIf { id ->
                brainState.brains.firstOrNull { it.id == id }?.permissions?.canAddFiles == true
            }
        }
    // Whether the legacy Classic import sheet is open.
    val classicImportOpen = remember { mutableStateOf(false) }
    // Kept for the ready session. runImport builds a fresh importer per run from the expected
    // value, and unnamedBrain is the name given to an imported brain that has none.
    val classicImport = remember {
        ClassicImportViewModel(
            scope = runtime.scope,
            runImport = { expected, input -> deps.importFromClassic(expected).run(expected, input) },
            // Reflect the newly-imported brains everywhere (browse refresh).
            onBrainsReady = { ids -> onBrainsPicked(shell, classicImportOpen, ids) },
            unnamedBrain = "Classic Brain",
        )
    }

    // Team workspaces get no Classic import entry point.
    val openClassicImport = remember { { classicImportOpen.value = true } }
        .takeIf { !shellState.activeWorkspaceIsTeam }
    // Second theme layer, now driven by the shell's chrome settings, so appearance changes apply
    // across the ready window as soon as the shell state changes.
    DordatroTheme(shellState.chrome.appearance, shellState.chrome.accent, shellState.chrome.textScale, shellState.chrome.reduceMotion) {
        // The lambdas below are slots that readyAppContent and AppShell call with the current
        // destination and settings; the helpers they call read state themselves.
        readyAppContent(
            quitPrompt = quitPrompt,
            shellViewModel = shell,
            onCloseWindow = onCloseWindow,
            classicImport = classicImport,
            contactPrompt = contactPrompt,
            brainViewModel = brains,
            addableBrain = addableBrain,
            askViewModel = ask,
            onboarding = onboarding,
            runtime = runtime,
            openClassicImport = openClassicImport ?: {},
            planBillingViewModel = planBilling,
            dependencies = deps,
            shellStateHolder = shell.uiState.collectAsState(),
            classicImportOpen = classicImportOpen,
            documentsViewModelFor = documentsViewModelFor,
            askStateHolder = ask.uiState.collectAsState(),
            homeViewModel = home,
            accountRowContent = { row, daysLeft -> SidebarAccountRowItem(row, daysLeft, shell, planBilling, deps) },
            toolbarLeading = { destination -> AskSidebar(shell, ask, ask.uiState.collectAsState(), destination) },
            toolbarTrailing = { destination -> readyAppNewChatButton(ask, shell, destination) },
            sidebarFooter = { readyAppBanners(update, deps, downloadsSettings, shell, update.uiState.collectAsState()) },
            destinationContent = { destination, settings ->
                DestinationContent(
                    destination = destination,
                    runtime = runtime,
                    dependencies = deps,
                    shellViewModel = shell,
                    brainViewModel = brains,
                    homeViewModel = home,
                    askViewModel = ask,
                    onOpenSettings = OpenSettingsAction(shell),
                    onShowPlans = { planBilling.onAction(PlanBillingAction.ShowPlans) },
                    documentsViewModelFor = documentsViewModelFor,
                    autoSyncViewModelFor = autoSyncViewModelFor,
                    protectedNamesViewModelFor = ProtectedNamesViewModelProvider(protectedNamesViewModels, runtime, documentComponents),
                    teamContent = { section, workspaceId -> TeamSectionSlot(runtime, deps)(section, workspaceId) },
                    settingsContent = { pane ->
                        SettingsDestination(
                            pane = pane,
                            shellViewModel = shell,
                            aiSettingsViewModel = aiSettings,
                            planBillingViewModel = planBilling,
                            syncSettingsViewModel = syncSettings,
                            syncDevicesViewModel = syncDevices,
                            updateViewModel = update,
                            downloadsSettingsViewModel = downloadsSettings,
                            // Reporting counts as on while settings are unavailable.
                            reportsEnabled = settings?.reportsOn ?: true,
                            installId = settings?.reportingInstallId,
                            onReportsEnabledChange = reportsToggle(runtime, deps),
                            // Help-docs search is on only when its stored choice equals ALLOW.
                            helpDocsSearchAllowed = settings?.runPromptChoices?.get(HelpDocsSearchPrompt.KIND.code) == HelpDocsSearchPrompt.ALLOW.code,
                            onHelpDocsSearchAllowedChange = helpDocsToggle(runtime, deps),
                            supportPane = {
                                readyAppSupportPane(deps, debugReset, onCloseWindow, classicImportOpen, shell.uiState.collectAsState())
                            },
                        )
                    },
                )
            },
        )
    }
}

/**
 * The ready window's content: the quit, classic-import and contact dialogs, the menu bar, the app shell with its
 * sidebar account row, the onboarding overlay and the announcements.
 */
@Composable
private fun FrameWindowScope.readyAppContent(
    quitPrompt: QuitPrompt,
    shellViewModel: AppShellViewModel,
    onCloseWindow: () -> Unit,
    classicImport: ClassicImportViewModel,
    contactPrompt: ContactPrompt,
    brainViewModel: BrainViewModel,
    addableBrain: BrainId?,
    askViewModel: AskViewModel,
    onboarding: OnboardingCoordinator,
    runtime: AppRuntime,
    openClassicImport: () -> Unit,
    planBillingViewModel: PlanBillingViewModel,
    dependencies: AppDependencies,
    shellStateHolder: State<AppShellUiState>,
    classicImportOpen: MutableState<Boolean>,
    documentsViewModelFor: (BrainId) -> DocumentsViewModel,
    askStateHolder: State<AskUiState>,
    homeViewModel: HomeViewModel,
    accountRowContent: @Composable (SidebarAccountRow, Int?) -> Unit,
    toolbarLeading: @Composable (AppDestination) -> Unit,
    toolbarTrailing: @Composable (AppDestination) -> Unit,
    sidebarFooter: @Composable () -> Unit,
    destinationContent: @Composable (AppDestination, AppSettings?) -> Unit,
) {
    // Delegated reads of holders passed in, so this function recomposes when shell or Ask state
    // changes.
    val shellState by shellStateHolder
    // Read for the stop command and the thread commands in the menu.
    val askState by askStateHolder

    // Drawn only while a quit is pending; the confirm-quit setting decides between exiting at once
    // and asking.
    QuitQuestion(quitPrompt, shellState.chrome.confirmQuit, shellViewModel, onCloseWindow)

    // The sheet's state is collected only while it is open.
    if (classicImportOpen.value) {
        // Collected inside the branch, so collection stops whenever the sheet is closed.
        val classicState by classicImport.uiState.collectAsState()
        // Classic imports land only in a personal workspace, never in a team one.
        val importWorkspaceId = shellState.activeWorkspaceId.takeIf { !shellState.activeWorkspaceIsTeam }
        // Dismissing clears the importer before closing, so reopening starts empty.
        ClassicImportDialog(
            state = classicState,
            onTextChanged = ClassicImportTextListener(classicImport),
            onImport = {
                val workspace = importWorkspaceId
                if (workspace != null) classicImport.import(workspace)
            },
            onDismiss = {
                classicImport.clear()
                classicImportOpen.value = false
            },
        )
    }

    // Drawn only while a request is set; contactPrompt.done closes it.
    contactPrompt.current?.let { request ->
        ContactSupportDialog(
            ProductMetadata.CURRENT.supportEmail,
            // Reports whether the pre-filled mail could be handed to the mail client.
            { runCatching { dependencies.openExternal(contactMailtoFor(request)) }.isSuccess },
            contactPrompt.done,
        )
    }

    // AppMenuCommands takes its arguments by position, so order matters. Commands passed as null
    // are the add-file ones without an addable brain, Stop when nothing is running, Rename and
    // Delete without a thread selected on Ask, and Classic import only if the caller passed null.
    AppMenuBar(
        AppMenuCommands(
            { requestNewBrain(shellViewModel, brainViewModel) },
            addableBrain?.let { id -> { documentsViewModelFor(id).onAction(DocumentsAction.AddFilesClicked) } },
            addableBrain?.let { id -> { documentsViewModelFor(id).onAction(DocumentsAction.AddFolderClicked) } },
            addableBrain?.let { id -> { documentsViewModelFor(id).onAction(DocumentsAction.AddWebPageClicked) } },
            { shellViewModel.openSettings() },
            quitPrompt.request,
            ToggleSidebarAction(shellViewModel),
            shellState.chrome.sidebarVisible,
            NavigateToFunction(shellViewModel),
            { shellViewModel.stepTextScale(1, DordatroSizes.textScaleSteps) },
            { shellViewModel.stepTextScale(-1, DordatroSizes.textScaleSteps) },
            ResetTextScaleFunction(shellViewModel),
            {
                // Switching to Ask before the action, so the new chat is created with the Ask
                // screen as the destination.
                shellViewModel.navigateTo(AppDestination.Ask)
                // Same action as the sidebar New Chat button when no brain is open.
                askViewModel.onAction(AskAction.NewChatClicked)
            },
            { askViewModel.onAction(AskAction.StopClicked) }.takeIf { askState.isRunning },
            // Thread commands apply only to the thread selected on the Ask screen.
            askState.selectedThreadId
                ?.takeIf { shellState.destination == AppDestination.Ask }
                ?.let { id -> { askViewModel.onAction(AskAction.RenameThreadClicked(id)) } },
            askState.selectedThreadId
                ?.takeIf { shellState.destination == AppDestination.Ask }
                ?.let { id -> { askViewModel.onAction(AskAction.DeleteThreadClicked(id)) } },
            { onboarding.replay(runtime) },
            openClassicImport,
            { contactPrompt.request(ContactRequest(null, null)) },
        ),
    )

    // Read each recomposition; a new handoff value restarts the effect below.
    val handoff = onboarding.handoff
    // Keyed on handoff, so each new handoff cancels any earlier run before starting its own.
    LaunchedEffect(handoff) {
        // Receives the shell, Ask and plan billing view models so the handoff can act on
        // navigation, chat and plans.
        startOnboardingHandoff(handoff, shellViewModel, askViewModel, planBillingViewModel, onboarding)
    }

    // null until the settings flow first emits; while it is null, onboarding is not shown unless a
    // replay is running.
    val settings by dependencies.settingsStore.settings.collectAsState(initial = null)
    // Onboarding shows until it has been completed once, or while it is being replayed.
    val onboardingPending = (settings != null && settings?.onboardingCompletedAt == null) || onboarding.replaying

    // The holder itself is kept so TrialDaysLeftProducer can read the latest account when it runs.
    val accountState = dependencies.personalAccount.snapshot.collectAsState()
    val account by accountState
    // Runs once per readyAppContent composition, with no key.
    LaunchedEffect(Unit) { refreshPersonalAccountIfSignedIn(dependencies) }
    // true only when the account status is known, its trial is ELIGIBLE and currentPlanOf gives
    // None; an unknown account gives false.
    val trialOffered =
        account?.status?.let {
            it.trial.state == TrialState.ELIGIBLE && currentPlanOf(it) == CurrentPlanUi.None
        } ?: false
    // null when there is no account identity state, in which case sidebarAccountRow receives null
    // for the session.
    val accountSession = dependencies.accountIdentityState?.collectAsState()
    // A null row means AppShell gets no account row slot.
    val accountRow = sidebarAccountRow(accountSession?.value, account?.status?.let(AskAccountPlan::of), trialOffered)
    // produceState restarts whenever account changes, so the days left are recomputed for each new
    // account snapshot; null until the producer sets a value.
    val trialDaysLeft by produceState<Int?>(initialValue = null, account) {
        with(TrialDaysLeftProducer(dependencies, accountState)) { run() }
    }
    // The trial countdown shows only on the upgrade row.
    val shownDaysLeft = trialDaysLeft.takeIf { accountRow == SidebarAccountRow.UPGRADE }
    // Reruns on every change of the shown value, including a change back to null when the row
    // stops being the upgrade row.
    LaunchedEffect(shownDaysLeft) { reportShownTrialDaysLeft(shownDaysLeft, dependencies) }

    // The Box lets the onboarding overlay and the announcements stack over the shell.
    Box(Modifier.fillMaxSize()) {
        // Arguments are positional. The destination slot also receives the current settings so
        // Settings panes can read stored choices.
        AppShell(
            shellViewModel,
            Modifier,
            { shellViewModel.openSettings() },
            PinBrainHandler(brainViewModel),
            { destination -> toolbarLeading(destination) },
            { destination -> toolbarTrailing(destination) },
            accountRow?.let { row -> @Composable { accountRowContent(row, shownDaysLeft) } },
            { sidebarFooter() },
            { destination -> destinationContent(destination, settings) },
        )

        // Drawn after AppShell inside the Box, so the onboarding host lies on top of the shell.
        if (onboardingPending) {
            // Read so the remember key below follows replays.
            val replaying = onboarding.replaying
            // Starting or ending a replay changes the key, so the coordinator builds a fresh
            // onboarding view model for that mode.
            val onboardingViewModel = remember(replaying) { onboarding.viewModel(runtime) }
            val onboardingState by onboardingViewModel.state.collectAsState()
            // enteredSteps comes from the coordinator, so it is shared with the onboarding shown
            // during asset setup.
            OnboardingHost(onboardingState, OnboardingActionHandler(onboardingViewModel), onboarding.enteredSteps)
        }

        // Read once per recomposition and shared by the import collector and AnnouncementHost.
        val announcementsConfig = dependencies.appConfig.announcements
        // The collector below runs once and would otherwise keep the first value; this holder lets
        // it read the current onboarding flag without restarting.
        val onboardingUp = rememberUpdatedState(onboardingPending)
        // Keyed on Unit, so this reporter runs once for the ready window.
        LaunchedEffect(Unit) { HomeUsageReporter(homeViewModel, dependencies).run() }
        // Runs once; it gets the Ask and shell view models as well as the announcements config.
        LaunchedEffect(Unit) {
            // Takes onboardingUp as a State, so it reads the current flag each time it looks.
            collectFinishedImports(dependencies, announcementsConfig, onboardingUp, askViewModel, shellViewModel)
        }
        // Aligned top-right and padded down by the toolbar height plus small spacing, so
        // announcements appear just below the toolbar instead of over it.
        AnnouncementHost(
            dependencies.announcements,
            announcementsConfig,
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = DordatroSizes.toolbarHeight + DordatroSpacing.sm, end = DordatroSpacing.lg),
        )
    }
}

/**
 * The New Chat button in the toolbar's trailing slot. On a brain detail screen it preselects that
 * brain; anywhere else it sends NewChatClicked. Both paths then navigate to Ask.
 */
@Composable
private fun readyAppNewChatButton(
    askViewModel: AskViewModel,
    shellViewModel: AppShellViewModel,
    destination: com.dordatro.desktop.app.navigation.AppDestination,
) {
    // Preselect the open brain when in BrainDetail; otherwise start a new chat.
    SidebarPrimaryButton(
        label = "New Chat",
        onClick = {
            val detailBrainId = (destination as? AppDestination.BrainDetail)?.brainId
            if (detailBrainId != null) {
                // Only the brain is preselected here; NewChatClicked is not sent on this path.
                askViewModel.preselectBrain(detailBrainId)
            } else {
                // Used for every destination other than BrainDetail, including Ask itself.
                askViewModel.onAction(AskAction.NewChatClicked)
            }
            shellViewModel.navigateTo(AppDestination.Ask)
        },
        shortcutHint = Platform.shortcutLabel("N"),
    )
}

// Update, device-standing, lost-brain and downloads banners.
@Composable
private fun readyAppBanners(
    updateViewModel: UpdateViewModel,
    dependencies: AppDependencies,
    downloadsSettingsViewModel: DownloadsSettingsViewModel?,
    shellViewModel: AppShellViewModel,
    updateState: State<UpdateUiState>,
) {
    // The bar comes from the update state passed in, so it follows update progress.
    UpdateBanner(updateState.value.bar, UpdateActionFunction(updateViewModel))

    // Device standing notice: links to plan billing and can be dismissed.
    val standing by dependencies.deviceStandingNotice.collectAsState()
    // null hides the banner; the dismiss action is built from dependencies rather than held in
    // local state.
    standing?.let { standingNotice ->
        DeviceStandingBanner(
            standingNotice,
            { shellViewModel.openSettings(SettingsPane.PlanBilling) },
            DeviceStandingNoticeDismissAction(dependencies),
        )
    }

    // Lost team brains are shown one at a time, starting with the first.
    val lost by dependencies.lostBrains.collectAsState()
    // Only the head of the list is shown; dismissing it through dependencies lets the next lost
    // brain move to the front.
    lost.firstOrNull()?.let { brain ->
        LaunchedEffect(brain.brainId) {
            // Keyed on the brain id, so the deletion runs once per lost brain as each reaches the
            // front of the list, not on every recomposition.
            RetiredBrainDeletion(shellViewModel, brain).run()
        }
        // The deleted-for-team wording applies only for DELETED_FOR_TEAM; every other reason uses
        // the default text.
        LostBrainBanner(
            name = brain.name,
            onDismiss = { dependencies.dismissLostBrain(brain.brainId) },
            deletedForTeam = brain.reason == RetiredTeamBrainReason.DELETED_FOR_TEAM,
        )
    }

    // Shown while models are missing; starts downloading all and opens the
    // Downloads settings.
    val downloadsState = downloadsSettingsViewModel?.uiState?.collectAsState()
    // false when there is no downloads view model or nothing is missing, which keeps the banner
    // hidden.
    val missingModels = downloadsState?.value?.missing?.isNotEmpty() ?: false
    // The banner action starts every download first, then opens the Downloads pane so progress is
    // visible there.
    DownloadsBanner(
        visible = missingModels,
        onDownload = {
            downloadsSettingsViewModel?.onAction(DownloadsSettingsAction.DownloadAll)
            shellViewModel.openSettings(SettingsPane.Downloads)
        },
    )
}

/**
 * Wraps setReportsEnabled as the (Boolean) -> Unit callback the privacy pane expects.
 */
private fun reportsToggle(runtime: AppRuntime, dependencies: AppDependencies): (Boolean) -> Unit =
    { setReportsEnabled(runtime, dependencies, it) }

/**
 * Same wrapping for the help-docs search choice.
 */
private fun helpDocsToggle(runtime: AppRuntime, dependencies: AppDependencies): (Boolean) -> Unit =
    { setHelpDocsSearchAllowed(runtime, dependencies, it) }

// Importing from Classic is offered only outside team workspaces.
@Composable
private fun readyAppSupportPane(
    dependencies: AppDependencies,
    debugReset: LocalStateReset?,
    onCloseWindow: () -> Unit,
    classicImportOpen: MutableState<Boolean>,
    shellState: State<AppShellUiState>,
) {
    // canImportFromClassic reads the shell state at composition, so it follows the active
    // workspace's team flag.
    SupportPane(
        deps = dependencies,
        debugReset = debugReset,
        onQuit = onCloseWindow,
        onImportFromClassic = { classicImportOpen.value = true },
        canImportFromClassic = !shellState.value.activeWorkspaceIsTeam,
    )
}

/**
 * The write is launched on the runtime scope, so the callback returns at once and the setting is
 * stored later, even if the pane closes first.
 */
private fun setReportsEnabled(runtime: AppRuntime, dependencies: AppDependencies, enabled: Boolean) {
    // copy keeps every other setting unchanged and replaces only reportingEnabled.
    runtime.scope.launch { dependencies.settingsStore.update { settings -> settings.copy(reportingEnabled = enabled) } }
}

/**
 * The toggle writes through the remembered prompt choices, the same store the help-docs setting is
 * read from in ReadyApp.
 */
private fun setHelpDocsSearchAllowed(runtime: AppRuntime, dependencies: AppDependencies, allowed: Boolean) {
    // Launched on the runtime scope, so the callback returns before the choice is saved.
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
 * Shown while a quit is requested. When [confirm] is off the app exits straight away and nothing is
 * rendered; otherwise the quit confirmation dialog is shown, and confirming it exits the app.
 */
@Composable
private fun QuitQuestion(prompt: QuitPrompt, confirm: Boolean, shell: AppShellViewModel, onExit: () -> Unit) {
    // Nothing is drawn or launched unless a quit is pending.
    if (!prompt.requested) return
    // Tied to this composition; the save-and-exit launched on it is cancelled if QuitQuestion
    // leaves composition first.
    val scope = rememberCoroutineScope()
    // With confirmation switched off, a pending quit leads straight to the exit.
    if (!confirm) {
        // Runs the exit inside an effect, not during composition, so it happens once rather than
        // on every recomposition.
        LaunchedEffect(Unit) { onExit() }
        return
    }
    // The first argument handles confirmation with the dialog's don't-ask-again choice;
    // prompt.cancel closes the dialog without quitting.
    QuitConfirmDialog(
        { dontAskAgain ->
            scope.launch {
                // The "don't ask again" choice is saved before onExit so it is recorded before
                // the app goes away.
                SaveQuitPreferenceAndExit(dontAskAgain, shell, onExit).run()
            }
        },
        prompt.cancel
    )
}

// Picks the screen for the current navigation destination and wires its callbacks
// to the view models; the brain dialogs are drawn on top of every destination.
@Composable
private fun DestinationContent(
    destination: AppDestination,
    runtime: AppRuntime,
    dependencies: AppDependencies,
    shellViewModel: AppShellViewModel,
    brainViewModel: BrainViewModel,
    homeViewModel: HomeViewModel,
    askViewModel: AskViewModel,
    onOpenSettings: (SettingsPane) -> Unit,
    onShowPlans: () -> Unit,
    documentsViewModelFor: (BrainId) -> DocumentsViewModel,
    autoSyncViewModelFor: (BrainId) -> AutoSyncViewModel? = DestinationContentAutoSyncLookup,
    protectedNamesViewModelFor: (BrainId) -> ProtectedNamesViewModel,
    teamContent: @Composable (section: TeamSection, workspaceId: WorkspaceId) -> Unit,
    settingsContent: @Composable (pane: SettingsPane) -> Unit,
) {
    // The holder itself is kept so the Home canAddFiles check can read the latest brain state when
    // it is called.
    val brainStateHolder = brainViewModel.uiState.collectAsState()
    // The brain state read once per recomposition and shared by the branches and the overlays.
    val brainState by brainStateHolder
    // Each branch collects only the flows its screen needs, so collection stops when the
    // destination changes.
    when (destination) {
        // Home shows brains, recent questions per brain and optional job cards.
        AppDestination.Home -> {
            // Home, Ask and job flows are collected only while Home is shown.
            val homeState by homeViewModel.uiState.collectAsState()
            // Read to build the last question for each brain.
            val askState by askViewModel.uiState.collectAsState()
            // The job prompts list; only used if the app config puts job prompts on Home.
            val homeJobs by dependencies.chatTips.jobs.collectAsState()
            // Callbacks are remembered with their captured objects as keys, so HomeScreen gets the
            // same instances across recompositions.
            HomeScreen(
                state = homeState,
                onBrainClick = remember(shellViewModel) { DestinationContentOpenBrain(shellViewModel) },
                lastQuestions = lastQuestionsByBrain(askState.threads),
                jobs = if (!dependencies.appConfig.jobPrompts.onHome) emptyList() else homeJobs.mapNotNull { prompt ->
                    val job = UsageEvent.Job.of(prompt.id) ?: return@mapNotNull null
                    // A prompt whose id has no matching UsageEvent.Job has already been dropped,
                    // so every card has a usage event to report.
                    JobCardModel(
                        title = prompt.title,
                        description = prompt.description,
                        onClick = remember(askViewModel, job, shellViewModel) {
                            {
                                // The prompt is recorded with its HOME source before navigation.
                                askViewModel.onAction(AskAction.JobPromptClicked(job, UsageEvent.JobSource.HOME))
                                // Moves to Ask after the action, so the Ask screen opens on the
                                // prompt's chat.
                                shellViewModel.navigateTo(AppDestination.Ask)
                            }
                        },
                    )
                },
                onNewBrainClick = remember(shellViewModel, brainViewModel) { { requestNewBrain(shellViewModel, brainViewModel) } },
                onDismissAttention = remember(homeViewModel) { { attention -> homeViewModel.openAttention(attention) } },
                onAddDocuments = remember(runtime, shellViewModel, dependencies, documentsViewModelFor) {
                    {
                        // Launched on the runtime scope rather than a composition scope, so
                        // creating the brain finishes even if Home leaves composition.
                        runtime.scope.launch { createDocumentsBrainAndOpen(shellViewModel, documentsViewModelFor, dependencies) }
                    }
                },
                onTrySample = remember(runtime, shellViewModel, dependencies) {
                    {
                        // Runs on the runtime scope, so the sample import continues even if Home
                        // leaves composition.
                        runtime.scope.launch { SampleDocumentsImporter(shellViewModel, dependencies).run() }
                    }
                },
                onAskBrain = remember(askViewModel, shellViewModel) { DestinationContentPreselectBrain(askViewModel, shellViewModel) },
                onAddFilesTo = remember(shellViewModel, documentsViewModelFor) { DocumentsBrainSelected(shellViewModel, documentsViewModelFor) },
                canAddFiles = remember(brainStateHolder) { DestinationContentCanAddFiles(brainStateHolder) },
                onAsk = remember(askViewModel, shellViewModel) {
                    { question ->
                        askViewModel.onAction(AskAction.HomeQuestionEntered(question))
                        // Navigates after the question is handed over, so Ask opens with it.
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                onAskTyping = remember(askViewModel) {
                    { askViewModel.onAction(AskAction.QuestionComing) }
                },
            )
        }
        // The Ask chat screen.
        AppDestination.Ask -> {
            // Ask state is collected only while this branch is shown.
            val askState by askViewModel.uiState.collectAsState()
            // Runs once each time the Ask destination enters composition.
            LaunchedEffect(Unit) {
                // Built with the view model and then invoked with the effect's coroutine scope, so
                // it is cancelled when Ask leaves composition.
                DestinationContentRefreshProviders(askViewModel)(this)
            }
            // Most callbacks lead to other destinations or settings panes, so AskScreen never
            // navigates on its own.
            AskScreen(
                state = askState,
                onAction = remember(askViewModel) { DestinationContentAskOnAction(askViewModel) },
                onOpenSettings = remember(onOpenSettings) { { onOpenSettings(SettingsPane.Ai) } },
                onGoToBrains = remember(shellViewModel) { { shellViewModel.navigateTo(AppDestination.Brains) } },
                onOpenPlanBilling = remember(onOpenSettings) { { onOpenSettings(SettingsPane.PlanBilling) } },
                onUpgrade = remember(onOpenSettings, onShowPlans) {
                    {
                        // The plan pane is opened first, then plan billing is asked to show its
                        // plans.
                        onOpenSettings(SettingsPane.PlanBilling)
                        // Sent after the pane is opened.
                        onShowPlans()
                    }
                },
                onReportAnswer = remember(dependencies) {
                    {
                        // The report mail carries the support address and the same version line
                        // used in the Support pane.
                        dependencies.openExternal(
                            reportAnswerMailto(
                                email = ProductMetadata.CURRENT.supportEmail,
                                versionLine = supportVersionLine(),
                            ),
                        )
                    }
                },
                onAddFolder = remember(shellViewModel, documentsViewModelFor) {
                    // Opens a brain's documents through the shared documents lookup, so it reuses
                    // the cached view model for that brain.
                    DestinationContentOpenBrainDocuments(shellViewModel, documentsViewModelFor)
                },
            )
        }
        is AppDestination.Settings -> settingsContent(destination.pane)
        // The brain directory; it also shows the last question asked of each brain.
        AppDestination.Brains -> {
            val askState by askViewModel.uiState.collectAsState()
            // New-brain clicks from the directory use the same path as the menu and Home.
            BrainDirectoryScreen(
                state = brainState,
                onAction = remember(shellViewModel, brainViewModel) {
                    { action ->
                        when (action) {
                            // Goes through requestNewBrain so a team workspace can redirect it;
                            // every other action goes straight to the view model.
                            BrainAction.NewBrainClicked -> requestNewBrain(shellViewModel, brainViewModel)
                            else -> brainViewModel.onAction(action)
                        }
                    }
                },
                lastQuestions = lastQuestionsByBrain(askState.threads),
                onAskBrain = remember(askViewModel, shellViewModel) { AskBrainPreselector(askViewModel, shellViewModel) },
                onAddFilesTo = remember(shellViewModel, documentsViewModelFor) { OpenDocumentsForBrain(shellViewModel, documentsViewModelFor) },
            )
        }
        is AppDestination.BrainDetail -> {
            // Ask state supplies the brain's chats and pins.
            val askState by askViewModel.uiState.collectAsState()
            // Gets or creates the cached view model for this brain, so leaving and returning keeps
            // its state.
            val documentsViewModel = documentsViewModelFor(destination.brainId)
            // Collected from the view model for the brain shown in this destination.
            val documentsState by documentsViewModel.uiState.collectAsState()
            // null when auto-sync is unavailable in this workspace.
            val autoSyncViewModel = autoSyncViewModelFor(destination.brainId)
            // Stays null without an auto-sync view model; the screen receives no auto-sync state
            // in that case.
            val autoSyncState = autoSyncViewModel?.uiState?.collectAsState()?.value
            // From the per-workspace protected-names cache.
            val protectedNamesViewModel = protectedNamesViewModelFor(destination.brainId)
            // Collected only while this brain's detail is shown.
            val protectedNamesState by protectedNamesViewModel.uiState.collectAsState()
            // Most callbacks are remembered with the objects they capture as keys, so they stay
            // stable until the brain or a view model changes.
            BrainDetailScreen(
                brainId = destination.brainId,
                brains = brainState.brains,
                brainsContent = brainState.content,
                documentsState = documentsState,
                onDocumentsAction = remember(documentsViewModel) { DocumentsActionDispatcher(documentsViewModel) },
                onAskBrain = remember(askViewModel, shellViewModel) { OpenAskForBrain(askViewModel, shellViewModel) },
                onAskDocument = remember(askViewModel, shellViewModel, destination) {
                    AskDocumentPreselector(askViewModel, shellViewModel, destination)
                },
                protectedNamesState = protectedNamesState,
                onProtectedNamesAction = remember(protectedNamesViewModel) {
                    ProtectedNamesActionDispatcher(protectedNamesViewModel)
                },
                chats = brainChats(destination.brainId, askState),
                pinnedChats = askState.chatPins
                    .filter { it.brainId == destination.brainId }
                    .map { it.threadId }
                    .toSet(),
                onTogglePin = remember(askViewModel, destination) { ChatPinToggleHandler(askViewModel, destination) },
                pinLimitReached = askState.pinLimitReached,
                onPinNoticeSeen = remember(askViewModel) {
                    { askViewModel.onAction(AskAction.PinNoticeDismissed) }
                },
                onOpenChat = remember(shellViewModel, askViewModel) { AskThreadSelector(shellViewModel, askViewModel) },
                onNewChat = remember(askViewModel, destination, shellViewModel) {
                    {
                        // Preselects this brain before navigation, so the new chat on Ask starts
                        // scoped to it.
                        askViewModel.preselectBrain(destination.brainId)
                        // Navigation follows the preselection.
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                autoSyncState = autoSyncState,
                onAutoSyncAction = remember(autoSyncViewModel) {
                    { action -> autoSyncViewModel?.onAction(action) }
                },
                onOpenPlans = remember(shellViewModel) {
                    { shellViewModel.openSettings(SettingsPane.PlanBilling) }
                },
            )
        }
        // Team joining.
        AppDestination.TeamJoin -> {
            // remember without keys keeps one join view model while TeamJoin stays composed;
            // leaving the destination drops it, and coming back starts a fresh one.
            val joinViewModel = remember {
                TeamJoinViewModel(
                    runtime.scope,
                    JoinTeamSetupLoader(dependencies, runtime)::load,
                    onJoined = JoinWorkspaceSelected(shellViewModel),
                    logger = requireNotNull(runtime.dependencies).logger,
                    usage = dependencies.usage,
                )
            }
            // Collected only while the join screen is shown.
            val joinState by joinViewModel.state.collectAsState()
            // onAction is built anew on each recomposition here, while the owner-setup callback is
            // remembered.
            TeamJoinScreen(
                state = joinState,
                onAction = TeamJoinActionDispatcher(joinViewModel),
                onOwnerSetup = remember(shellViewModel) {
                    { shellViewModel.navigateTo(AppDestination.TeamOwnerSetup) }
                },
            )
        }
        // Team owner setup.
        AppDestination.TeamOwnerSetup -> {
            // One setup view model per visit, dropped when the destination leaves composition.
            val setupViewModel = remember {
                TeamOwnerSetupViewModel(
                    runtime.scope,
                    SetupTeamOwnerLoader(dependencies, runtime)::load,
                    NativeTeamRecoveryPackageFiles(
                        AwtTeamRecoveryPackageDialog(
                            "Select Encrypted Dordatro Recovery Package",
                            "Save Encrypted Dordatro Recovery Package",
                        ),
                    ),
                    ClockMillis(dependencies.clock),
                    SetupWorkspaceSelected(shellViewModel),
                    requireNotNull(runtime.dependencies).logger,
                )
            }
            // Collected only while the setup screen is shown.
            val setupState by setupViewModel.state.collectAsState()
            // onAction is rebuilt on each recomposition.
            TeamOwnerSetupScreen(
                state = setupState,
                onAction = TeamOwnerSetupActionDispatcher(setupViewModel),
            )
        }
        is AppDestination.TeamLocked -> {
            // Read to find the locked team's display name.
            val shellState by shellViewModel.uiState.collectAsState()
            // true while a lock re-check is running.
            val checking by shellViewModel.teamLockChecking.collectAsState()
            // The team name is null when no listed workspace has the destination's id.
            TeamLockedScreen(
                teamName = shellState.workspaces.firstOrNull { workspace -> workspace.id == destination.workspaceId }?.name,
                reason = destination.reason,
                checking = checking,
                onCheckAgain = remember(shellViewModel) { RecheckTeamLockedAction(shellViewModel) },
                onBack = remember(shellViewModel) { LeaveTeamLockedAction(shellViewModel) },
            )
        }
        is AppDestination.Team -> {
            // Team administration draws only for the active workspace.
            val shellState by shellViewModel.uiState.collectAsState()
            // Nullable, so it is checked below together with the team flag.
            val workspaceId = shellState.activeWorkspaceId
            // Both checks are needed: a non-team workspace, or no active workspace id, falls
            // through to the message.
            if (shellState.activeWorkspaceIsTeam && workspaceId != null) {
                // The section comes from the destination and the workspace id from the shell
                // state.
                teamContent(destination.section, workspaceId)
            } else {
                // Shown when the Team destination is reached outside an active team workspace.
                CenteredMessage(message = "Team administration is unavailable")
            }
        }
    }
    // Uses the same brainState read at the top, so the overlays and the current screen see one
    // state per recomposition.
    BrainOverlays(
        state = brainState,
        onAction = remember(brainViewModel) { BrainActionDispatcher(brainViewModel) },
    )
}

// Each recovery step is guarded on its own, so one failure is logged and the rest still run.
private suspend fun runStartupRecovery(
    dependencies: AppDependencies,
    workspaceId: WorkspaceId,
    documentComponents: DocumentComponents,
    chatComponents: ChatComponents,
) {
    // Only DocumentException is caught here; any other exception from import recovery leaves
    // runStartupRecovery and skips the remaining steps and the auto-sync start after it.
    try {
        // Runs first for the workspace being opened.
        documentComponents.recovery.recoverInterruptedImports()
    } catch (exc: DocumentException) {
        // Logged as an error; the next steps still run.
        dependencies.logger.error("import_recovery_failed", exc)
    }
    // Catches every Exception, unlike the import and background-job steps.
    try {
        // Works on the workspace passed in, the active one at the time the effect started.
        dependencies.deleteBrainUseCase(workspaceId).sweepOrphanedFiles()
    } catch (exc: Exception) {
        // A failed sweep is logged and does not stop the background jobs.
        dependencies.logger.error("orphaned_files_sweep_failed", exc)
    }
    // As with import recovery, only DocumentException is caught, so other failures escape and skip
    // the chat step.
    try {
        // Starts after both the import recovery and the file sweep have been tried.
        documentComponents.startBackgroundJobs()
    } catch (exc: DocumentException) {
        dependencies.logger.error("knowledge_jobs_start_failed", exc)
    }
    // Catches every Exception.
    try {
        // The last recovery step; any exception it raises is logged and not rethrown.
        chatComponents.chatRepository.failAbandonedRunningTurns()
    } catch (exc: Exception) {
        // After this log, the caller goes on to start auto-sync.
        dependencies.logger.error("chat_recovery_failed", exc)
    }
}

/**
 * Builds the Ask view model for the active workspace with its warmups, local AI hooks, sign-in,
 * account plan and answer export. ReadyApp keys its result on the active workspace id, so a switch
 * builds a new one bound to the new workspace's ports.
 */
private fun askViewModel(
    runtime: AppRuntime,
    dependencies: AppDependencies,
    chatComponents: ChatComponents,
    documentComponents: DocumentComponents,
    workspaceSession: WorkspaceSession,
): AskViewModel {
    // Read once here; every workspace-bound port below uses this id, which stays valid because the
    // result is rebuilt per workspace.
    val workspaceId = workspaceSession.activeWorkspace.value.id
    // null when this build has no local LLM components; the local state, status and model name
    // then become null.
    val local = dependencies.localLlmComponents()
    // The three strings are the titles of the picker's add-files, add-folder and save dialogs, in
    // that order.
    val filePicker = AwtFilePicker("Add Files", "Add Folder", "Save as Document")
    // With sessionIdleSeconds set to 300, the preload receives 300 * 1000 = 300,000 ms.
    val detectorPreload = DetectorPreload(
        needed = dependencies.detectorWouldRun(workspaceId),
        warm = { documentComponents.pii.warmDetector() },
        scope = runtime.scope,
        dispatcher = Dispatchers.Default,
        logger = dependencies.logger,
        // Configured in seconds, handed over in milliseconds.
        idleReleaseMillis = dependencies.appConfig.knowledge.pii.sessionIdleSeconds * 1000L,
    )
    // Prefetches the catalog for this workspace on the runtime scope.
    val catalogPrefetch = CatalogPrefetch(
        prefetch = dependencies.catalogPrefetch(workspaceId),
        scope = runtime.scope,
        logger = dependencies.logger,
    )
    // The three requests are bundled so one question-coming signal warms the detector, the search
    // and the catalog together.
    val questionWarmup = QuestionWarmup(
        listOf(
            AskViewModelPreloadRequest(detectorPreload),
            AskViewModelSearchWarmupRequest(dependencies.searchWarmup(runtime.scope)),
            AskViewModelCatalogPrefetchRequest(catalogPrefetch),
        ),
    )
    // Everything here is built per workspace, so switching workspaces never reuses another
    // workspace's repositories or ports.
    return AskViewModel(
        scope = runtime.scope,
        chatRepository = chatComponents.chatRepository,
        sendChatMessage = chatComponents.sendChatMessage,
        brainRepository = dependencies.brainRepository(workspaceId),
        workspaceSession = workspaceSession,
        providerSettings = dependencies.aiProviderSettings,
        settingsStore = dependencies.settingsStore,
        citationPreview = chatComponents.citationPreview,
        logger = dependencies.logger,
        clock = dependencies.clock,
        config = ChatConfig.default,
        aiConfiguration = chatComponents.aiConfiguration,
        usage = chatComponents.usage,
        runLifecycle = dependencies.runLifecycle,
        activeRun = chatComponents.runGovernor.activeRun,
        agentPreflight = AskViewModelPreflightLambda(dependencies),
        documentsOf = AskViewModelDocumentObserver(documentComponents.repository),
        documentCounts = documentComponents.repository.observeDocumentCountsByBrainOrUnknown(),
        questionComing = AskViewModelQuestionWarmupRequest(questionWarmup),
        warmOnEveryEntry = dependencies.appConfig.agent.speed.warmOnEveryEntry,
        localState = local?.manager?.state?.let { AskViewModelUnitFlow(it) },
        localStatus = if (local != null) {
            {
                // Computed on each call from the manager's current state, not cached, so the
                // status always reflects the latest local model state.
                localAiPresentation(
                    state = local.manager.state.value,
                    modelName = AskViewModelModelNameMapper(local),
                ).status
            }
        } else null,
        localModelName = if (local != null) {
            { local.manager.readyModel()?.let(AskViewModelModelNameMapper(local)) }
        } else null,
        chatTips = dependencies.chatTips.current,
        startTrial = dependencies.startTrialAndActivate(workspaceId)?.let { AskViewModelTrialStartLambda(it) },
        signIn = askSignIn(dependencies),
        cancelSignIn = { dependencies.cancelSignInAccount() },
        accountChanges = dependencies.accountIdentityState
            ?.let { identity -> AccountChangeSignalFlow(AskViewModelBooleanFlow(identity, dependencies)) },
        answerTimer = DebugAnswerTimer.enabledHere(),
        revealDocument = AskViewModelRevealLambda(documentComponents, dependencies),
        deviceStanding = AskViewModelStandingLoader(dependencies, workspaceId)::invoke,
        deviceMoved = dependencies.deviceMoves,
        accountPlan = AccountPlanFlow(dependencies.personalAccount.snapshot),
        refreshAccountPlan = AskViewModelAccountRefresher(dependencies)::invoke,
        journey = dependencies.usage,
        answerTables = dependencies.appConfig.answerTables,
        aiNotice = dependencies.appConfig.temporal.notice,
        sourceDating = if (dependencies.appConfig.temporal.now) documentComponents.dateRepository else null,
        runPromptTexts = RunPromptTexts.PRODUCTION,
        answerExport = DesktopAnswerExporter(
            saveAnswer = SaveAnswerAsDocument(
                assembler = AnswerDocumentAssembler(AskViewModelCitationPreview(chatComponents)::invoke),
                pickLocation = AskViewModelSaveLocationPicker(filePicker)::invoke,
                settings = dependencies.settingsStore,
                labels = DocumentLabels(
                    "Sources",
                    "of",
                    "Source no longer available",
                    "Support passage changed or is unavailable",
                ),
                placeOf = ::sourceRangeText,
                logger = dependencies.logger,
                ioDispatcher = dependencies.ioDispatcher,
            ),
            revealer = dependencies.fileRevealer,
            ioDispatcher = dependencies.ioDispatcher,
        ),
        jobPrompts = dependencies.chatTips.jobs.takeIf { dependencies.appConfig.jobPrompts.onEmptyChat },
    )
}

/**
 * null when no account identity is configured, so Ask receives no sign-in at all.
 */
private fun askSignIn(dependencies: AppDependencies): (suspend () -> Boolean)? {
    // Checked first, so the sign-in lambda below is only built when it can work.
    if (!dependencies.accountIdentityConfigured) {
        return null
    }
    // Success is judged by whether a session exists after signInAccount returns, not by any result
    // signInAccount gives.
    return {
        // Suspends until the sign-in attempt ends.
        dependencies.signInAccount()
        // The Boolean result Ask sees.
        dependencies.personalAccount.hasSession()
    }
}

/**
 * Builds the documents view model for one brain. It is only called through the per-workspace
 * cache, so there is one per brain per workspace. Without an auto-sync repository setAutoSync does
 * nothing, tracked keys are an empty map, and without auto-sync components consent is false.
 */
private fun documentsViewModel(
    runtime: AppRuntime,
    dependencies: AppDependencies,
    components: DocumentComponents,
    brainId: BrainId,
    autoSync: AutoSyncComponents? = null,
): DocumentsViewModel = DocumentsViewModel(
        scope = runtime.scope,
        brainId = brainId,
        repository = components.repository,
        operations =
            DocumentOperations(
                pickDocuments = { components.filePicker.pickDocuments(SupportedImportCatalog.pickerTypes) },
                pickFolder = { components.filePicker.pickFolder() },
                importPaths = components.useCases.importDocuments::importPaths,
                retryImport = components.useCases.retryImport::retry,
                deleteDocument = components.useCases.deleteDocument::delete,
                importWebPage = components.useCases.importWebPage::importWebPage,
                setAutoSync = { key, choice -> components.autoSyncRepository?.setChoice(key, brainId, choice) },
        ),
        remoteDocumentPhases = dependencies.remoteDocumentActivity.phases,
        documentNotes = { documentNotes(components, it) },
        documentJobs = components.jobs.running,
        // Date store is only wired when the documentDates flag is on.
        dateDrill =
            components.dateRepository
                .takeIf { dependencies.appConfig.temporal.documentDates },
        trackedAutoSyncKeys =
            components.autoSyncRepository?.observeTracked(brainId)
                ?: flowOf(emptyMap()),
        autoSyncDocuments = BrainAutoSyncFlow(dependencies.settingsStore.settings, brainId.value),
        autoSyncDocumentsConsented =
            autoSync?.gate?.state()?.let { AutoSyncAllowedFlow(it) } ?: flowOf(false),
    )

/**
 * Builds per-document notes for one brain. A running job wins over an incomplete extraction
 * report; documents with neither get no entry. For example, doc1 has a job and an incomplete
 * report and gets Job, doc2 has only a complete report and is left out, and doc3 has only an
 * incomplete report and gets Extraction.
 */
private suspend fun documentNotes(
    components: DocumentComponents,
    brain: BrainId,
): Map<DocumentId, DocumentNote> {
    // Active jobs per document; only the first job of a document is shown.
    val activeJobs = components.jobStore.activeJobsForBrain(brain)
    // One batch read for all docs' extraction progress, then pure selection.
    val reports = components.reportRepository.getReportsForBrain(brain)
    // The union of both key sets, so a document with only a job or only a report is still
    // considered.
    return (activeJobs.keys + reports.keys).mapNotNull { doc ->
        val job = activeJobs[doc]?.firstOrNull()?.let { DocumentNote.Job(it) }
        val extraction =
            reports[doc]
                ?.takeIf { !it.isComplete }
                ?.let { DocumentNote.Extraction(it.pagesEmpty, it.pagesFailed) }
        (job ?: extraction)?.let { doc to it }
    }.toMap()
}

/**
 * Full-size box with the text centred; used for loading, failures and unavailable screens.
 */
@Composable
private fun CenteredMessage(message: String) {
    // The box fills the space it is given, so the message sits in the middle of the window or
    // pane.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(message) }
}

/**
 * A true result from the shell means the request was handled there, so the new-brain dialog is not
 * opened; false sends NewBrainClicked to the brain view model.
 */
private fun requestNewBrain(shellViewModel: AppShellViewModel, brainViewModel: BrainViewModel) {
    // Checked first, so a team workspace can take over before the brain view model acts.
    if (!shellViewModel.redirectNewBrainForTeamWorkspace()) {
        // Reached only when the shell did not handle the request.
        brainViewModel.onAction(BrainAction.NewBrainClicked)
    }
}

/**
 * Shows asset setup, or first-run onboarding over it. Onboarding shows only on a first install
 * with onboarding not yet completed and setup not waiting for the user; otherwise the setup screen
 * draws. For example, an upgrade always shows the setup screen.
 */
@Composable
private fun AssetSetup(
    runtime: AppRuntime,
    onboarding: OnboardingCoordinator,
    upgrade: Boolean,
    onQuit: () -> Unit,
) {
    // null either when dependencies are not set yet or when there are no asset components.
    val assets = runtime.dependencies?.assetComponents()
    // Without asset components there is nothing to set up, so a loading message stays until the
    // startup state changes.
    if (assets == null) {
        CenteredMessage("Loading…")
        // Returns before any view model is built.
        return
    }
    // Keyed on the asset components, so a different instance builds a new setup view model.
    val viewModel = remember(assets) {
        AssetSetupViewModel(
            scope = runtime.scope,
            operations = RealAssetSetupOperations(assets),
            logger = requireNotNull(runtime.dependencies).logger,
            hasExistingLibrary = upgrade,
            onFinished = runtime::continueAfterAssets,
            onQuit = onQuit,
        )
    }
    // Collected so the phase check below can decide between onboarding and the setup screen.
    val state by viewModel.state.collectAsState()
    // null until the settings flow first emits, which counts as not completed.
    val settings = requireNotNull(runtime.dependencies).settingsStore.settings.collectAsState(initial = null)
    // A failed, non-retrying setup needs the user's attention before onboarding can continue.
    val needsPerson = state.phase.let { it is AssetSetupPhase.Failed && !it.retrying }
    // Example: a first install, settings loaded without a completion time, setup in progress,
    // gives onboarding; the same install with setup Failed and not retrying gives the setup
    // screen.
    if (!upgrade && settings.value?.onboardingCompletedAt == null && !needsPerson) {
        // Built once while this branch stays composed; it shares enteredSteps with the ready app
        // through the coordinator.
        val onboardingViewModel = remember { onboarding.viewModel(runtime) }
        val onboardingState by onboardingViewModel.state.collectAsState()
        // Themed from the stored settings; settings.value may still be null here.
        FirstRunTheme(settings.value) {
            // Returns after drawing onboarding, so the setup screen is not drawn under it.
            OnboardingHost(onboardingState, AssetSetupOnboardingAction(onboardingViewModel), onboarding.enteredSteps)
        }
        return
    }
    // Reached on upgrades, after onboarding is completed, or when setup needs the user.
    AssetSetupScreen(state, viewModel.hasExistingLibrary, viewModel::onAction)
}

/**
 * The when has no else branch, so a new AppStartupError value must get its message here before the
 * code compiles.
 */
private fun startupErrorMessage(error: AppStartupError): String = when (error) {
    // Each message ends with what the user can do: restart, check permissions, or update.
    AppStartupError.StorageUnavailable ->
        "Dordatro could not prepare its local storage. Your data is untouched. Please restart the app."
    // Points to folder permissions, since the cause is the data folder rather than the database.
    AppStartupError.AppDataNotWritable ->
        "Dordatro cannot write to its data folder. Check the folder's permissions, then restart the app."
    // Names the system keychain as the failing part.
    AppStartupError.DatabaseKeyUnavailable ->
        "Dordatro could not access its secure key in the system keychain. Your data is untouched. Please restart the app."
    // Says the data was not changed.
    AppStartupError.DatabaseOpenFailed ->
        "Dordatro could not open its local database. Your data has not been modified. Please restart the app."
    // The migration failure is described as the workspace being newer than this build.
    AppStartupError.DatabaseMigrationFailed ->
        "This workspace was created by a newer version of Dordatro. Please update the app; your data is untouched."
}

/** The newest question (a thread title) asked against each brain, across all saved chats. */
fun lastQuestionsByBrain(threads: List<ThreadListItem>): Map<BrainId, String> {
    // Keeps, per brain, the newest thread that includes it. Example: thread A has brains b1 and b2
    // at 10:00, thread B has b1 at 11:00, so b1 maps to B's title and b2 to A's title.
    val best = linkedMapOf<BrainId, ThreadListItem>()
    // Threads are visited in list order; on equal times the earlier thread stays, because the
    // comparison is strictly greater.
    for (t in threads) {
        // A thread with several brains can become the newest for each of them.
        for (brain in t.brainIds) {
            // null when this brain has not been seen yet.
            val prev = best[brain]
            // A null updatedAt counts as Instant.MIN, so a dated thread always wins over an
            // undated one.
            if (prev == null || (t.updatedAt ?: Instant.MIN) > (prev.updatedAt ?: Instant.MIN)) {
                // Replaces the brain's entry with the newer thread.
                best[brain] = t
            }
        }
    }
    // Only titles are returned; a thread with no brains adds nothing.
    return best.mapValues { it.value.title }
}

/** The chats that include [brainId], newest first. */
private fun brainChats(brainId: BrainId, askState: AskUiState): List<BrainChatItem> =
    askState.threads
        .filter { brainId in it.brainIds }
        .sortedByDescending { it.updatedAt }
        .map { BrainChatItem(it.id, it.title, it.preview, it.updatedAt) }

/** Builds one mailto link to support, including app/version/platform context. */
private fun contactMailtoFor(request: ContactRequest): String {
    // The same support address is used on both paths.
    val email = ProductMetadata.CURRENT.supportEmail
    // With a place, the context mail carries the place and the optional code; without one, the
    // ordinary support mail is built with no help URL and no log.
    return request.place?.let { place ->
        contactMailto(
            email = email,
            versionLine = supportVersionLine(),
            place = place,
            code = request.code,
        )
    } ?: run {
        // Without a place, fall back to the ordinary support mail.
        supportMailto(
            SupportInfo(
                email = email,
                helpUrl = "",
                versionLine = supportVersionLine(),
                logAvailable = false,
            ),
        )
    }
}

/** The "App version · platform" context line carried into the support mail and Settings. */
private fun supportVersionLine(): String {
    // "?" stands in when the version cannot be loaded, so the line is always built.
    val version = AppVersion.load()?.toString() ?: "?"
    // Missing os.name becomes an empty string; "Mac OS X" is shown as "macOS".
    val os = (System.getProperty("os.name") ?: "").replace("Mac OS X", "macOS")
    // Missing os.version becomes an empty string.
    val osVersion = System.getProperty("os.version") ?: ""
    // Trimming drops the space when the version part is empty, for example "macOS" instead of
    // "macOS ".
    return Strings.supportVersionLine(version, "$os $osVersion".trim())
}

/**
 * The Support pane. Paths and support info are computed once per composition; reset is offered
 * only when a LocalStateReset exists and allows it. Mail, help and log-reveal actions all go
 * through the dependencies' external openers.
 */
@Composable
private fun SupportPane(deps: AppDependencies, debugReset: LocalStateReset?, onQuit: () -> Unit, onImportFromClassic: () -> Unit, canImportFromClassic: Boolean) {
    // Resolves the data directory again and looks for the log file name in it; remember fixes the
    // path for this composition.
    val logPath = remember { AppDataDirectory().resolve().resolve("dordatro.log") }
    // Built once, so logAvailable reflects whether the log existed when the pane first composed.
    val info = remember {
        // The product metadata supplies the support address and help URL.
        val p = ProductMetadata.CURRENT
        // onWindows is true when the lowercased os.name contains "win", for example "Windows 11".
        SupportInfo(
            email = p.supportEmail,
            helpUrl = p.helpUrl,
            versionLine = supportVersionLine(),
            logAvailable = Files.exists(logPath),
            onWindows = (System.getProperty("os.name") ?: "").lowercase().contains("win"),
        )
    }
    // The "reset local data" section shows only when the reset is allowed. Requesting it arms
    // a reset that is applied on the next launch, then the app quits.
    val reset = debugReset?.takeIf { it.allowed }
    // null when there is no allowed reset, and SupportSettingsScreen then receives null for it.
    val onReset: (() -> Boolean)? = reset?.let {
        // Keyed on the reset and onQuit, so a new quit callback gives a new lambda.
        remember(it, onQuit) {
            {
                // Quits only after request() succeeds; the returned Boolean tells the screen
                // whether the reset was armed.
                runCatching { it.request() }
                    .onSuccess { onQuit() }
                    .isSuccess
            }
        }
    }
    // Keyed on deps and info, so the mail link is rebuilt only when those change.
    val onEmail = remember(deps, info) { { deps.openExternal(supportMailto(info)) } }
    // Opens the metadata help URL through the same external opener.
    val onHelp = remember(deps, info) { { deps.openExternal(info.helpUrl) } }
    // Reveals the log path computed above, as a string.
    val onReveal = remember<() -> Unit>(deps, logPath) { { deps.fileRevealer.reveal(logPath.toString()) } }
    // Every action here is a remembered lambda.
    SupportSettingsScreen(
        info = info,
        onWriteEmail = onEmail,
        onOpenHelp = onHelp,
        onShowLog = onReveal,
        onResetComputer = onReset,
        onImportFromClassic = onImportFromClassic,
        canImportFromClassic = canImportFromClassic,
    )
}

/** Builds the local-state reset ([reset]) for this computer at startup and applies any
 *  pending reset ([outcome]).
 */
private fun debugResetAtStart(): Pair<LocalStateReset?, LocalStateReset.Outcome?> {
    // A failure in either step leaves null in its slot of the result.
    val reset = runCatching { LocalStateReset.forThisComputer() }.getOrNull()
    // With a null reset, runIfPending is not called and the outcome is null; an exception in
    // runIfPending also gives a null outcome.
    return reset to runCatching { reset?.runIfPending() }.getOrNull()
}

/** Logs the outcome of a pending debug reset applied at startup —
 *  `Done` counts cleared secrets/entries, `Failed` names the failed step, `Ignored` is noted.
 *  `NotRequested` and null log nothing.
 */
private fun logDebugReset(logger: Logger, outcome: LocalStateReset.Outcome?): Unit = when (outcome) {
    is LocalStateReset.Outcome.Done ->
        logger.info("debug_reset_done", "secrets" to outcome.secrets, "entries" to outcome.entries)
    is LocalStateReset.Outcome.Failed ->
        logger.warn("debug_reset_failed", "step" to outcome.step.name)
    // Logged at info level, unlike Failed.
    LocalStateReset.Outcome.Ignored -> logger.info("debug_reset_ignored")
    // Listed explicitly, so the when stays exhaustive without an else.
    LocalStateReset.Outcome.NotRequested, null -> Unit
}

/**
 * Builds one settings screen for the chosen pane. Shell chrome values and their setters pass
 * straight through; each pane slot calls one helper below with its view model. A null downloads
 * view model means the downloads badge is off and the pane shows loading.
 */
@Composable
private fun SettingsDestination(
    pane: SettingsPane,
    shellViewModel: AppShellViewModel,
    aiSettingsViewModel: AiSettingsViewModel,
    planBillingViewModel: PlanBillingViewModel,
    syncSettingsViewModel: SyncSettingsViewModel,
    syncDevicesViewModel: SyncDevicesViewModel,
    updateViewModel: UpdateViewModel,
    downloadsSettingsViewModel: DownloadsSettingsViewModel?,
    reportsEnabled: Boolean,
    installId: String?,
    onReportsEnabledChange: (Boolean) -> Unit,
    helpDocsSearchAllowed: Boolean,
    onHelpDocsSearchAllowedChange: (Boolean) -> Unit,
    // Defaults to the feature-module support pane.
    supportPane: @Composable () -> Unit = MainSingletons.emptyContent,
) {
    // Chrome values for the appearance controls are read from here.
    val shellState by shellViewModel.uiState.collectAsState()
    // Read for the AI pane's subtitle.
    val aiSettingsState by aiSettingsViewModel.uiState.collectAsState()

    // Per-pane subtitle shown under the settings title.
    val subtitle = when (pane) {
        // Each branch gives the subtitle for one pane; the when covers every SettingsPane value.
        SettingsPane.Appearance -> "How Dordatro looks and reads. Changes apply as you make them."
        // When an answering route exists, the subtitle names it; otherwise it uses the general
        // text.
        SettingsPane.Ai -> aiSettingsState.answeringRoute?.let { route ->
            // Same wording as the ask-bar route badge.
            Strings.askRouteBadge(Strings.aiRouteShortName(route))
        } ?: "Choose how Dordatro answers your questions."
        // Fixed subtitle.
        SettingsPane.PlanBilling -> "Your Dordatro account, your plan, and what you have bought."
        // Fixed subtitle.
        SettingsPane.Sync -> "Move your knowledge between your own devices, end-to-end encrypted."
        // Fixed subtitle.
        SettingsPane.Updates -> "Which version you are on, and how new ones arrive."
        // Fixed subtitle.
        SettingsPane.Downloads -> "What this version needs, what is here, and how to fetch the rest."
        // Fixed subtitle.
        SettingsPane.Privacy -> "What Dordatro sends to help fix problems, and how to turn it off."
        // Fixed subtitle.
        SettingsPane.Support -> "How to reach us, and what to send when something goes wrong."
    }

    // Each pane slot is a composable lambda, so only the selected pane's view model state is
    // collected.
    SettingsScreen(
        pane = pane,
        onPaneChange = OpenSettingsFunction(shellViewModel),
        onDone = shellViewModel::closeSettings,
        subtitle = subtitle,
        // True when the downloads state lists missing items; false without a downloads view model.
        downloadsNeedAttention = downloadsSettingsViewModel?.uiState?.collectAsState()?.value?.missing?.isNotEmpty() == true,
        textScale = shellState.chrome.textScale,
        onTextScaleChange = shellViewModel::setTextScale,
        reduceMotion = shellState.chrome.reduceMotion,
        onReduceMotionChange = shellViewModel::setReduceMotion,
        confirmQuit = shellState.chrome.confirmQuit,
        onConfirmQuitChange = shellViewModel::setConfirmQuit,
        appearance = shellState.chrome.appearance,
        onAppearanceChange = shellViewModel::setAppearance,
        accent = shellState.chrome.accent,
        onAccentChange = shellViewModel::setAccent,
        aiPane = {
            settingsAiScreen(aiSettingsViewModel, shellViewModel)
        },
        planPane = {
            settingsPlanBillingScreen(planBillingViewModel)
        },
        syncPane = {
            settingsSyncScreen(syncSettingsViewModel, syncDevicesViewModel, shellViewModel, planBillingViewModel)
        },
        updatesPane = {
            settingsUpdateScreen(updateViewModel)
        },
        downloadsPane = {
            settingsDownloadsScreen(downloadsSettingsViewModel)
        },
        privacyPane = {
            settingsPrivacyScreen(
                reportsEnabled = reportsEnabled,
                installId = installId,
                onReportsEnabledChange = onReportsEnabledChange,
                helpDocsSearchAllowed = helpDocsSearchAllowed,
                onHelpDocsSearchAllowedChange = onHelpDocsSearchAllowedChange,
            )
        },
        supportPane = supportPane,
    )
}

/**
 * Routes the system Quit command to request. rememberUpdatedState lets the handler, registered
 * once under a Unit key, always call the newest request.
 */
@Composable
private fun MacQuitHandler(request: () -> Unit) {
    // Updated on every recomposition.
    val currentRequest by rememberUpdatedState(request)
    // Keyed on Unit, so the handler is set once and removed only when MacQuitHandler leaves
    // composition.
    DisposableEffect(Unit) {
        // No Desktop instance on systems where Desktop is unsupported.
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        // false when there is no Desktop or it lacks the quit-handler action, and then nothing is
        // registered.
        val supported = desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) ?: false
        // Both checks are needed before setQuitHandler can be called.
        if (supported && desktop != null) {
            // The quit is cancelled here and left to the caller to decide.
            desktop.setQuitHandler { _, response ->
                response.cancelQuit()
                // request may exit at once or only raise the confirmation flag, as quitApp
                // decides.
                currentRequest.invoke()
            }
        }
        // The disposer gets the same support flag and Desktop instance, so it works with the same
        // handler.
        MacQuitHandlerDisposer(supported, desktop)
    }
}

/**
 * Routes the system Settings command to open, following the same pattern as MacQuitHandler.
 */
@Composable
private fun MacSettingsHandler(open: () -> Unit) {
    // Keeps the newest open callback for the handler registered below.
    val currentOpen by rememberUpdatedState(open)
    // Keyed on Unit, so the handler is registered once.
    DisposableEffect(Unit) {
        // No Desktop instance when Desktop is unsupported.
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        // false when the preferences action is not available, and then no handler is set.
        val supported = desktop?.isSupported(Desktop.Action.APP_PREFERENCES) ?: false
        // Both checks are needed before registering.
        if (supported && desktop != null) {
            // The handler's event argument is ignored; it only calls the current open callback.
            desktop.setPreferencesHandler { currentOpen.invoke() }
        }
        // The disposer gets the same support flag and Desktop instance.
        MacSettingsHandlerDisposer(supported, desktop)
    }
}

// ─── Settings detail panes ───────────────────────────────────────────────────────
//
// Each settings navigation destination renders one settings screen. An entry whose ViewModel
// may not be available yet shows a loading message instead.

@Composable
private fun settingsAiScreen(
    aiSettingsViewModel: AiSettingsViewModel,
    shellViewModel: AppShellViewModel,
) {
    // Collected only while the AI pane is shown.
    val state by aiSettingsViewModel.uiState.collectAsState()
    // The plan-billing callback switches panes through the shell rather than through the AI view
    // model.
    AiSettingsScreen(
        state = state,
        onAction = remember(aiSettingsViewModel) { AiSettingsOnAction(aiSettingsViewModel) },
        onOpenPlanBilling = remember(shellViewModel) {
            { shellViewModel.openSettings(SettingsPane.PlanBilling) }
        },
    )
}

/**
 * The plan and billing pane.
 */
@Composable
private fun settingsPlanBillingScreen(planBillingViewModel: PlanBillingViewModel) {
    // Collected only while this pane is shown.
    val state by planBillingViewModel.uiState.collectAsState()
    // The action handler is remembered with the view model as its key.
    PlanBillingScreen(
        state = state,
        onAction = remember(planBillingViewModel) { PlanBillingActionFunction(planBillingViewModel) },
    )
}

/**
 * The sync pane combines sync settings and device lists, and links to plans and sign-in.
 */
@Composable
private fun settingsSyncScreen(
    syncSettingsViewModel: SyncSettingsViewModel,
    syncDevicesViewModel: SyncDevicesViewModel,
    shellViewModel: AppShellViewModel,
    planBillingViewModel: PlanBillingViewModel,
) {
    // Settings state for the sync pane.
    val state by syncSettingsViewModel.uiState.collectAsState()
    // Device list state, collected next to the settings state.
    val devicesState by syncDevicesViewModel.uiState.collectAsState()
    // Sign-in goes through the plan pane, so this screen never signs in on its own.
    SyncSettingsScreen(
        state = state,
        onAction = remember(syncSettingsViewModel) { SyncSettingsOnAction(syncSettingsViewModel) },
        devicesState = devicesState,
        onDevicesAction = remember(syncDevicesViewModel) { SyncDevicesOnAction(syncDevicesViewModel) },
        onOpenPlans = remember(shellViewModel) {
            { shellViewModel.openSettings(SettingsPane.PlanBilling) }
        },
        onSignIn = remember(shellViewModel, planBillingViewModel) {
            {
                // The plan pane is opened before sign-in, so the sign-in flow runs on that pane.
                shellViewModel.openSettings(SettingsPane.PlanBilling)
                // Sent after the pane switch.
                planBillingViewModel.onAction(PlanBillingAction.SignIn)
            }
        },
    )
}

/**
 * The updates pane.
 */
@Composable
private fun settingsUpdateScreen(updateViewModel: UpdateViewModel) {
    // Collected only while the updates pane is shown.
    val state by updateViewModel.uiState.collectAsState()
    // The action handler is remembered per view model.
    UpdatesSection(
        state = state,
        onAction = remember(updateViewModel) { UpdateOnAction(updateViewModel) },
    )
}

/**
 * The downloads pane; it waits when there is no downloads view model.
 */
@Composable
private fun settingsDownloadsScreen(downloadsSettingsViewModel: DownloadsSettingsViewModel?) {
    // null when ReadyApp found no asset components.
    if (downloadsSettingsViewModel == null) {
        // Shows a loading message instead of the pane.
        CenteredMessage("Loading…")
        // Returns before any state is collected.
        return
    }
    // Collected only when a view model exists.
    val downloadsState by downloadsSettingsViewModel.uiState.collectAsState()
    // The action handler is remembered per view model.
    DownloadsSettingsScreen(
        state = downloadsState,
        onAction = remember(downloadsSettingsViewModel) { DownloadsSettingsOnAction(downloadsSettingsViewModel) },
    )
}

/**
 * The bare "Privacy & Data" body, as an embeddable screen for the settings pane.
 */
@Composable
private fun settingsPrivacyScreen(
    reportsEnabled: Boolean,
    installId: String?,
    onReportsEnabledChange: (Boolean) -> Unit,
    helpDocsSearchAllowed: Boolean,
    onHelpDocsSearchAllowedChange: (Boolean) -> Unit,
) {
    // Passes the reporting and help-docs values through unchanged; the stored settings were read
    // earlier, in ReadyApp.
    PrivacySettingsScreen(
        enabled = reportsEnabled,
        installId = installId,
        onEnabledChange = onReportsEnabledChange,
        helpDocsSearchAllowed = helpDocsSearchAllowed,
        onHelpDocsSearchAllowedChange = onHelpDocsSearchAllowedChange,
    )
}
