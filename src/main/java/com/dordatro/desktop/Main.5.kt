package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.platform.AwtTeamRecoveryPackageDialog
import com.dordatro.desktop.core.platform.NativeTeamRecoveryPackageFiles
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskScreen
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.features.autosync.AutoSyncViewModel
import com.dordatro.desktop.features.brains.BrainAction
import com.dordatro.desktop.features.brains.BrainDetailScreen
import com.dordatro.desktop.features.brains.BrainOverlays
import com.dordatro.desktop.features.brains.BrainDirectoryScreen
import com.dordatro.desktop.features.brains.BrainViewModel
import com.dordatro.desktop.features.brains.ProtectedNamesViewModel
import com.dordatro.desktop.features.documents.DocumentsViewModel
import com.dordatro.desktop.features.home.HomeScreen
import com.dordatro.desktop.features.home.HomeViewModel
import com.dordatro.desktop.features.settings.reportAnswerMailto
import com.dordatro.desktop.features.team.TeamJoinScreen
import com.dordatro.desktop.features.team.TeamJoinViewModel
import com.dordatro.desktop.features.team.TeamLockedScreen
import com.dordatro.desktop.features.team.TeamOwnerSetupScreen
import com.dordatro.desktop.features.team.TeamOwnerSetupViewModel
import com.dordatro.desktop.ui.components.JobCardModel
import kotlinx.coroutines.launch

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
    autoSyncViewModelFor: (BrainId) -> AutoSyncViewModel? = { null },
    protectedNamesViewModelFor: (BrainId) -> ProtectedNamesViewModel,
    teamContent: @Composable (section: TeamSection, workspaceId: WorkspaceId) -> Unit,
    settingsContent: @Composable (pane: SettingsPane) -> Unit,
) {
    // This is collected once, outside the `when`, because every branch and the overlays below read
    // the same brain state.
    val brainState by brainViewModel.uiState.collectAsState()
    when (destination) {
        AppDestination.Home -> {
            val homeState by homeViewModel.uiState.collectAsState()
            val askState by askViewModel.uiState.collectAsState()
            val homeJobs by dependencies.chatTips.jobs.collectAsState()
            // When the app config turns off job prompts on Home, the list is empty. Prompts whose
            // id has no matching `UsageEvent.Job` are dropped rather than shown without a job.
            HomeScreen(
                state = homeState,
                onNavigate = shellViewModel::navigateTo,
                lastQuestionByBrainId = lastQuestionsByBrain(askState.threads),
                jobPrompts = if (!dependencies.appConfig.jobPrompts.onHome) emptyList() else homeJobs.mapNotNull { prompt ->
                    val job = UsageEvent.Job.of(prompt.id) ?: return@mapNotNull null
                    // The click handler is remembered per job as well as per view model, so each
                    // card keeps its own job.
                    JobCardModel(
                        title = prompt.title,
                        blurb = prompt.description,
                        onClick = remember(askViewModel, job, shellViewModel) {
                            {
                                // The job is recorded with the HOME source before navigating, so
                                // Ask already holds it when its screen composes.
                                askViewModel.onAction(AskAction.JobPromptClicked(job, UsageEvent.JobSource.HOME))
                                shellViewModel.navigateTo(AppDestination.Ask)
                            }
                        },
                    )
                },
                onCreateBrain = remember(shellViewModel, brainViewModel) { { requestNewBrain(shellViewModel, brainViewModel) } },
                onAttention = remember(homeViewModel) { { attention -> homeViewModel.openAttention(attention) } },
                onStartHere = remember(runtime, shellViewModel, dependencies, documentsViewModelFor) {
                    {
                        // The work is launched on the runtime scope rather than a composition
                        // scope, so creating the starter brain finishes even if Home leaves
                        // composition. Documents start loading before navigation so the detail
                        // screen opens on a load already in progress.
                        runtime.scope.launch {
                            val brainId = dependencies.brains.createStarterBrain()
                            documentsViewModelFor(brainId).load()
                            shellViewModel.navigateTo(AppDestination.BrainDetail(brainId))
                        }
                    }
                },
                onSettings = remember(runtime, shellViewModel, dependencies) {
                    {
                        // Settings are reloaded before the Ai pane opens, so the pane shows stored
                        // values instead of stale ones.
                        runtime.scope.launch {
                            dependencies.settings.reload()
                            shellViewModel.openSettings(SettingsPane.Ai)
                        }
                    }
                },
                onAskBrain = remember(askViewModel, shellViewModel) {
                    { brainId ->
                        askViewModel.preselectBrain(brainId)
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                onOpenBrain = remember(shellViewModel, documentsViewModelFor) {
                    { brainId ->
                        documentsViewModelFor(brainId).load()
                        shellViewModel.navigateTo(AppDestination.BrainDetail(brainId))
                    }
                },
                brainNameFor = { brainId -> brainState.brains.firstOrNull { it.id == brainId }?.name },
                onAsk = remember(askViewModel, shellViewModel) {
                    { question ->
                        askViewModel.onAction(AskAction.QuestionChanged(question))
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                onQuestionFocused = remember(askViewModel) {
                    { askViewModel.onAction(AskAction.QuestionComing) }
                },
            )
        }
        AppDestination.Ask -> {
            val askState by askViewModel.uiState.collectAsState()
            // Runs once each time the Ask destination enters composition. It picks up the question
            // and brain that the Home, Brains and detail callbacks store just before they navigate
            // here, so those stores must happen before `navigateTo(Ask)`.
            LaunchedEffect(Unit) {
                askViewModel.consumePendingQuestion()
                askViewModel.consumePreselectedBrain()
            }
            AskScreen(
                state = askState,
                onAction = askViewModel::onAction,
                onOpenAiSettings = remember(onOpenSettings) { { onOpenSettings(SettingsPane.Ai) } },
                onOpenBrainSettings = remember(shellViewModel) { { shellViewModel.navigateTo(AppDestination.Brains) } },
                onSeePlans = remember(onOpenSettings) { { onOpenSettings(SettingsPane.PlanBilling) } },
                onUpgradePlan = remember(onOpenSettings, onShowPlans) {
                    {
                        // The billing pane is opened first, and then the plans are shown.
                        onOpenSettings(SettingsPane.PlanBilling)
                        onShowPlans()
                    }
                },
                onReportAnswer = remember(dependencies) {
                    {
                        // This opens a mailto addressed to the product support email, with the app
                        // version line included in the report.
                        dependencies.openExternal(
                            reportAnswerMailto(
                                to = ProductMetadata.CURRENT.supportEmail,
                                versionLine = supportVersionLine(),
                            ),
                        )
                    }
                },
                onOpenBrain = remember(shellViewModel, documentsViewModelFor) {
                    { brainId ->
                        documentsViewModelFor(brainId).load()
                        shellViewModel.navigateTo(AppDestination.BrainDetail(brainId))
                    }
                },
            )
        }
        is AppDestination.Settings -> settingsContent(destination.pane)
        AppDestination.Brains -> {
            val askState by askViewModel.uiState.collectAsState()
            BrainDirectoryScreen(
                state = brainState,
                onAction = remember(shellViewModel, brainViewModel) {
                    { action ->
                        when (action) {
                            // Creating a brain goes through `requestNewBrain`, the same path Home
                            // uses. Every other action goes straight to the view model.
                            BrainAction.CreateBrain -> requestNewBrain(shellViewModel, brainViewModel)
                            else -> brainViewModel.onAction(action)
                        }
                    }
                },
                lastQuestionByBrainId = lastQuestionsByBrain(askState.threads),
                onAsk = remember(askViewModel, shellViewModel) {
                    { brainId ->
                        askViewModel.preselectBrain(brainId)
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                onOpenBrain = remember(shellViewModel, documentsViewModelFor) {
                    { brainId ->
                        documentsViewModelFor(brainId).load()
                        shellViewModel.navigateTo(AppDestination.BrainDetail(brainId))
                    }
                },
            )
        }
        is AppDestination.BrainDetail -> {
            val askState by askViewModel.uiState.collectAsState()
            // The factory is asked again on every composition of this branch, once each for
            // documents, auto-sync and protected names, always with the destination's brain id.
            val documentsViewModel = documentsViewModelFor(destination.brainId)
            val documentsState by documentsViewModel.uiState.collectAsState()
            val autoSyncViewModel = autoSyncViewModelFor(destination.brainId)
            // `autoSyncViewModelFor` defaults to returning null. In that case `autoSyncState` is
            // null and auto-sync actions do nothing.
            val autoSyncState = autoSyncViewModel?.uiState?.collectAsState()?.value
            val protectedNamesViewModel = protectedNamesViewModelFor(destination.brainId)
            val protectedNamesState by protectedNamesViewModel.uiState.collectAsState()
            // Handlers that read `destination.brainId` are remembered with `destination` as a key,
            // so moving to another brain's detail rebuilds them instead of keeping the old id.
            // Pinned chat ids are limited to pins whose brain matches this one.
            BrainDetailScreen(
                brainId = destination.brainId,
                brains = brainState.brains,
                content = brainState.content,
                documentsState = documentsState,
                onDocumentsAction = documentsViewModel::onAction,
                onSelectAsk = remember(askViewModel, shellViewModel) {
                    { documentsBrainId ->
                        askViewModel.preselectBrain(documentsBrainId)
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                onAsk = remember(askViewModel, destination, shellViewModel) {
                    { question ->
                        askViewModel.askAboutBrain(destination.brainId, question)
                        // `askAboutBrain` runs before navigation so the question is tied to this
                        // brain when Ask opens.
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                protectedNamesState = protectedNamesState,
                onProtectedNamesAction = remember(protectedNamesViewModel) {
                    { action -> protectedNamesViewModel.onAction(action) }
                },
                chats = brainChats(destination.brainId, askState),
                pinnedChatIds = askState.chatPins
                    .filter { it.brainId == destination.brainId }
                    .map { it.threadId }
                    .toSet(),
                onRequestPin = remember(askViewModel, destination) {
                    { threadId, pinned -> askViewModel.requestPinChange(threadId, destination.brainId, pinned) }
                },
                pinLimitReached = askState.pinLimitReached,
                onDismissPinLimit = remember(askViewModel) {
                    { askViewModel.onAction(AskAction.PinNoticeDismissed) }
                },
                onOpenChat = remember(shellViewModel, askViewModel) {
                    { threadId ->
                        askViewModel.openThread(threadId)
                        // The thread is opened before navigation, so Ask shows that chat rather
                        // than the previous one.
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                onAskFromDetail = remember(askViewModel, destination, shellViewModel) {
                    {
                        askViewModel.preselectBrain(destination.brainId)
                        shellViewModel.navigateTo(AppDestination.Ask)
                    }
                },
                autoSyncState = autoSyncState,
                onAutoSyncAction = remember(autoSyncViewModel) {
                    { action -> autoSyncViewModel?.onAction(action) }
                },
                onOpenAutoSyncSettings = remember(shellViewModel) {
                    { shellViewModel.openSettings(SettingsPane.PlanBilling) }
                },
            )
        }
        AppDestination.TeamJoin -> {
            // `remember` has no keys, so each visit to TeamJoin builds a new view model, which is
            // kept only while this branch stays composed. `requireNotNull` throws here if
            // `runtime.dependencies` is still null on first composition.
            val joinViewModel = remember {
                TeamJoinViewModel(
                    runtime.scope,
                    {
                        // The invitation is read only after the runtime reports ready. Calling
                        // `pendingInvitation()` earlier could see dependencies that are not set up
                        // yet.
                        runtime.awaitReady()
                        dependencies.teamInvitationAccess.pendingInvitation()
                    },
                    onJoined = { workspaceId -> shellViewModel.openTeamWorkspace(workspaceId) },
                    logger = requireNotNull(runtime.dependencies).logger,
                    usage = dependencies.usage,
                )
            }
            val joinState by joinViewModel.state.collectAsState()
            TeamJoinScreen(
                state = joinState,
                onAction = joinViewModel::onAction,
                onOpenOwnerSetup = remember(shellViewModel) {
                    { shellViewModel.navigateTo(AppDestination.TeamOwnerSetup) }
                },
            )
        }
        AppDestination.TeamOwnerSetup -> {
            // This follows the same rule as TeamJoin: one view model per visit, and it throws on
            // first composition when `runtime.dependencies` is null. The owner identity is
            // inspected only after `awaitReady()`.
            val setupViewModel = remember {
                TeamOwnerSetupViewModel(
                    runtime.scope,
                    {
                        runtime.awaitReady()
                        dependencies.teamIdentitySetup.inspectOwnerIdentity()
                    },
                    NativeTeamRecoveryPackageFiles(
                        AwtTeamRecoveryPackageDialog(
                            "Select Encrypted Dordatro Recovery Package",
                            "Save Encrypted Dordatro Recovery Package",
                        ),
                    ),
                    dependencies.clock::now,
                    { workspaceId -> shellViewModel.openTeamWorkspace(workspaceId) },
                    requireNotNull(runtime.dependencies).logger,
                )
            }
            val setupState by setupViewModel.state.collectAsState()
            TeamOwnerSetupScreen(
                state = setupState,
                onAction = setupViewModel::onAction,
            )
        }
        is AppDestination.TeamLocked -> {
            val shellState by shellViewModel.uiState.collectAsState()
            val checking by shellViewModel.teamLockChecking.collectAsState()
            // The workspace name is null when the locked workspace id is not in the shell's
            // workspace list. `checking` comes from its own flow so a retry in progress can be
            // shown.
            TeamLockedScreen(
                workspaceName = shellState.workspaces.firstOrNull { workspace -> workspace.id == destination.workspaceId }?.name,
                reason = destination.reason,
                checking = checking,
                onRetry = remember(shellViewModel) { { shellViewModel.retryTeamAccess() } },
                onSwitchWorkspace = remember(shellViewModel) { { shellViewModel.switchToPersonal() } },
            )
        }
        is AppDestination.Team -> {
            val shellState by shellViewModel.uiState.collectAsState()
            val workspaceId = shellState.activeWorkspaceId
            // The admin content uses the shell's active workspace, not anything carried by the
            // destination. It renders only when that workspace is a team and has an id; otherwise
            // a fixed message is shown.
            if (shellState.activeWorkspaceIsTeam && workspaceId != null) {
                teamContent(destination.section, workspaceId)
            } else {
                CenteredMessage(message = "Team administration is unavailable")
            }
        }
    }
    // This is drawn after the `when`, so brain dialogs appear above whichever destination is
    // showing.
    BrainOverlays(
        state = brainState,
        onAction = remember(brainViewModel) { { action -> brainViewModel.onAction(action) } },
    )
}
