package com.dordatro.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.announcements.AnnouncementHost
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppMenuBar
import com.dordatro.desktop.app.shell.AppMenuCommands
import com.dordatro.desktop.app.shell.AppShell
import com.dordatro.desktop.app.shell.AppShellUiState
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.app.shell.SidebarAccountRow
import com.dordatro.desktop.app.shell.sidebarAccountRow
import com.dordatro.desktop.core.billing.TrialState
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.features.ask.AskAccountPlan
import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskUiState
import com.dordatro.desktop.features.ask.AskViewModel
import com.dordatro.desktop.features.brains.BrainViewModel
import com.dordatro.desktop.features.classicimport.ClassicImportDialog
import com.dordatro.desktop.features.classicimport.ClassicImportViewModel
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsViewModel
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingCoordinator
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingHost
import com.dordatro.desktop.features.home.HomeViewModel
import com.dordatro.desktop.features.settings.CurrentPlanUi
import com.dordatro.desktop.features.settings.PlanBillingViewModel
import com.dordatro.desktop.features.settings.currentPlanOf
import com.dordatro.desktop.ui.components.ContactRequest
import com.dordatro.desktop.ui.components.ContactSupportDialog
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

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
    val shellState by shellStateHolder
    val askState by askStateHolder

    QuitQuestion(quitPrompt, shellState.chrome.confirmQuit, shellViewModel, onCloseWindow)

    if (classicImportOpen.value) {
        val classicState by classicImport.uiState.collectAsState()
        // Classic imports land only in a personal workspace, never in a team one.
        val importWorkspaceId = shellState.activeWorkspaceId.takeIf { !shellState.activeWorkspaceIsTeam }
        ClassicImportDialog(
            uiState = classicState,
            onChooseFolder = classicImport::chooseFolder,
            onStartImport = {
                val workspace = importWorkspaceId
                if (workspace != null) classicImport.import(workspace)
            },
            onDismiss = {
                classicImport.clear()
                classicImportOpen.value = false
            },
        )
    }

    // The contact dialog stays up as long as a request is pending.
    contactPrompt.current?.let { request ->
        ContactSupportDialog(
            ProductMetadata.CURRENT.supportEmail,
            // Reports whether the pre-filled mail could be handed to the mail client.
            { runCatching { dependencies.openExternal(contactMailtoFor(request)) }.isSuccess },
            contactPrompt.done,
        )
    }

    AppMenuBar(
        AppMenuCommands(
            { requestNewBrain(shellViewModel, brainViewModel) },
            addableBrain?.let { id -> { documentsViewModelFor(id).onAction(DocumentsAction.AddFilesClicked) } },
            addableBrain?.let { id -> { documentsViewModelFor(id).onAction(DocumentsAction.AddFolderClicked) } },
            addableBrain?.let { id -> { documentsViewModelFor(id).onAction(DocumentsAction.AddWebPageClicked) } },
            { shellViewModel.openSettings() },
            quitPrompt.request,
            shellViewModel::toggleSidebar,
            shellState.chrome.sidebarVisible,
            shellViewModel::setSidebarVisible,
            { shellViewModel.stepTextScale(1, DordatroSizes.textScaleSteps) },
            { shellViewModel.stepTextScale(-1, DordatroSizes.textScaleSteps) },
            shellViewModel::resetTextScale,
            {
                // The Ask screen is opened before the new chat is requested.
                shellViewModel.navigateTo(AppDestination.Ask)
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

    val handoff = onboarding.handoff
    // Keyed on the handoff, so each new handoff from onboarding is applied once, and applied again
    // whenever it changes.
    LaunchedEffect(handoff) {
        applyOnboardingHandoff(handoff, shellViewModel, askViewModel, planBillingViewModel, onboarding)
    }

    val settings by dependencies.settingsStore.settings.collectAsState(initial = null)
    // Onboarding shows until it has been completed once, or while it is being replayed.
    val onboardingPending = (settings != null && settings?.onboardingCompletedAt == null) || onboarding.replaying

    val account by dependencies.personalAccount.snapshot.collectAsState()
    // Keyed on Unit, so the account is refreshed once each time this content enters composition.
    LaunchedEffect(Unit) { refreshPersonalAccount(dependencies) }
    val trialOffered =
        account?.status?.let {
            // A trial is offered only to an eligible account that has no current plan. A missing
            // account or status offers none.
            it.trial.state == TrialState.ELIGIBLE && currentPlanOf(it) == CurrentPlanUi.None
        } ?: false
    // Null when the dependencies carry no identity state, and the account row then gets a null
    // session.
    val accountSession = dependencies.accountIdentityState?.collectAsState()
    val accountRow = sidebarAccountRow(accountSession?.value, account?.status?.let(AskAccountPlan::of), trialOffered)
    // Recomputed whenever the account snapshot changes; the value stays null until the first
    // computation finishes.
    val trialDaysLeft by produceState<Int?>(initialValue = null, account) {
        value = trialDaysLeftOf(dependencies, account)
    }
    // The trial countdown shows only on the upgrade row.
    val shownDaysLeft = trialDaysLeft.takeIf { accountRow == SidebarAccountRow.UPGRADE }
    // Runs again whenever the shown count changes, including when it drops to null because the row
    // is no longer the upgrade row.
    LaunchedEffect(shownDaysLeft) { reportTrialDaysShown(shownDaysLeft, dependencies) }

    // Children of the Box are drawn in order, so the onboarding overlay covers the shell and the
    // announcements are drawn on top of both.
    Box(Modifier.fillMaxSize()) {
        AppShell(
            shellViewModel,
            Modifier,
            { shellViewModel.openSettings() },
            brainViewModel::openBrain,
            { destination -> toolbarLeading(destination) },
            { destination -> toolbarTrailing(destination) },
            accountRow?.let { row -> @Composable { accountRowContent(row, shownDaysLeft) } },
            { sidebarFooter() },
            { destination -> destinationContent(destination, settings) },
        )

        if (onboardingPending) {
            val replaying = onboarding.replaying
            // Keyed on the replay flag, so starting or ending a replay builds a new onboarding
            // view model instead of reusing the state of an earlier run.
            val onboardingViewModel = remember(replaying) { onboarding.viewModel(runtime) }
            val onboardingState by onboardingViewModel.state.collectAsState()
            OnboardingHost(onboardingState, onboardingViewModel::onAction, onboarding.enteredSteps)
        }

        val announcementsConfig = dependencies.appConfig.announcements
        // The announcement loop below starts once and is never restarted, so it reads the
        // onboarding flag through this holder to see the current value rather than the one
        // captured at launch.
        val onboardingUp by rememberUpdatedState(onboardingPending)
        LaunchedEffect(Unit) { loadHomeOnOpen(homeViewModel, dependencies) }
        LaunchedEffect(Unit) {
            deliverAnnouncements(dependencies, announcementsConfig, { onboardingUp }, askViewModel, shellViewModel)
        }
        AnnouncementHost(
            dependencies.announcements,
            announcementsConfig,
            Modifier
                .align(Alignment.TopEnd)
                .padding(top = DordatroSizes.toolbarHeight + DordatroSpacing.sm, end = DordatroSpacing.lg),
        )
    }
}
