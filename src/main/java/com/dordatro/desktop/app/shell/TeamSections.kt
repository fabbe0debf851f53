/*
 * Shows the Team administration screen for the chosen navigation section once an admin context for
 * the workspace has been resolved. TeamSectionContent looks up a TeamAdminContext for the
 * workspace and shows a loading pane until the lookup finishes, or an unavailable pane if none is
 * returned. TeamSectionBody then always builds an overview view model and an own-usage view model,
 * because several sections read their state or the current role. Each branch adds its own view
 * model, remembered against the admin context and, for members and brains, the role and revocation
 * flag. Every view model runs on runtime.scope and exposes a state flow that is collected into
 * Compose state.
 */
package com.dordatro.desktop.app.shell

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.TeamAdminContext
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.core.data.team.TeamBrainAdministrationOperations
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamDeviceObservation
import com.dordatro.desktop.features.team.TeamAiPolicyAction
import com.dordatro.desktop.features.team.TeamAiPolicyScreen
import com.dordatro.desktop.features.team.TeamAiPolicyViewModel
import com.dordatro.desktop.features.team.TeamAuditAction
import com.dordatro.desktop.features.team.TeamAuditScreen
import com.dordatro.desktop.features.team.TeamAuditViewModel
import com.dordatro.desktop.features.team.TeamBrainsAction
import com.dordatro.desktop.features.team.TeamBrainsScreen
import com.dordatro.desktop.features.team.TeamBrainsViewModel
import com.dordatro.desktop.features.team.TeamDevicesScreen
import com.dordatro.desktop.features.team.TeamDevicesViewModel
import com.dordatro.desktop.features.team.TeamMembersScreen
import com.dordatro.desktop.features.team.TeamMembersViewModel
import com.dordatro.desktop.features.team.TeamOverviewAction
import com.dordatro.desktop.features.team.TeamBillingScreen
import com.dordatro.desktop.features.team.TeamOverviewScreen
import com.dordatro.desktop.features.team.TeamOverviewViewModel
import com.dordatro.desktop.features.team.TeamRecoveryScreen
import com.dordatro.desktop.features.team.TeamRecoveryViewModel
import com.dordatro.desktop.features.team.TeamSecurityStatusAction
import com.dordatro.desktop.features.team.TeamSecurityStatusPanel
import com.dordatro.desktop.features.team.TeamSecurityStatusViewModel
import com.dordatro.desktop.features.team.TeamUsagePanel
import com.dordatro.desktop.features.team.TeamUsagePanelAction
import com.dordatro.desktop.features.team.TeamUsagePanelViewModel
import com.dordatro.desktop.features.team.ownUsageLine
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.ScreenScaffold

/**
 * Both remember and LaunchedEffect are keyed on workspaceId, so switching workspace drops the old
 * resolution, shows Loading again and runs a new lookup. Changing only the section reuses the
 * resolved context.
 */
@Composable
fun TeamSectionContent(
    section: TeamSection,
    workspaceId: WorkspaceId,
    runtime: AppRuntime,
    dependencies: AppDependencies,
) {
    var resolved by remember(workspaceId) {
        mutableStateOf<TeamAdminResolution>(TeamAdminResolution.Loading)
    }
    LaunchedEffect(workspaceId) {
        // A null context becomes Unavailable. Nothing here retries the lookup for the same
        // workspace.
        val admin = dependencies.teamAdminContext(workspaceId, runtime.scope)
        resolved = if (admin == null) TeamAdminResolution.Unavailable else TeamAdminResolution.Ready(admin)
    }
    // Copying the delegated var into a local lets the smart cast to Ready expose state.context.
    when (val state = resolved) {
        TeamAdminResolution.Loading -> TeamStatusPane("Preparing Team administration…")
        TeamAdminResolution.Unavailable -> TeamUnavailablePane()
        is TeamAdminResolution.Ready -> TeamSectionBody(section, state.context, runtime)
    }
}

@Composable
private fun TeamSectionBody(
    section: TeamSection,
    admin: TeamAdminContext,
    runtime: AppRuntime,
) {
    // The overview is refreshed inside the remember block, so the Refresh fires once per admin
    // context while the view model is created. The other sections send their Refresh from a
    // LaunchedEffect instead.
    val overview = remember(admin) {
        TeamOverviewViewModel(runtime.scope, admin.binding, admin.controlSession, admin.adminEndpoint)
            .also { it.onAction(TeamOverviewAction.Refresh) }
    }
    val overviewState by overview.state.collectAsState()
    // The role is read again on every recomposition. Collecting overviewState recomposes this body
    // when the overview loads, so a role change reaches the remember key below.
    val role = overview.currentRole()
    // A role change builds a new usage view model, and the LaunchedEffect keyed on that instance
    // refreshes it once.
    val ownUsage = remember(admin, role) {
        TeamUsagePanelViewModel(
            runtime.scope, admin.binding, admin.controlSession, admin.aiEndpoint, admin.membersRepository, role,
        )
    }
    LaunchedEffect(ownUsage) { ownUsage.onAction(TeamUsagePanelAction.Refresh) }
    val ownUsageState by ownUsage.state.collectAsState()
    when (section) {
        TeamSection.OVERVIEW -> TeamOverviewScreen(overviewState, overview::onAction, ownUsageLine(ownUsageState))
        TeamSection.BILLING -> TeamBillingScreen(overviewState, overview::onAction)
        TeamSection.MEMBERS -> {
            val currentRole = overview.currentRole()
            // This is false until the overview has loaded. If the loaded overview reports true,
            // the key changes and the members view model is rebuilt, losing its earlier UI state.
            val revocationEnabled = overviewState.overview?.revocationEnabled == true
            val vm = remember(admin, currentRole, revocationEnabled) {
                // The labeler lists brains again on every call and maps each id in order, so it
                // always returns as many labels as ids. For example, ids [a, b], where only a has
                // a listed name, give [name of a, "Encrypted Brain"].
                TeamMembersViewModel(
                    scope = runtime.scope,
                    repository = admin.membersRepository,
                    organizationId = admin.binding.organizationId,
                    invitationsRepository = admin.invitationsRepository,
                    currentRole = currentRole,
                    currentPrincipalId = admin.binding.principalId,
                    revocationEnabled = revocationEnabled,
                    grantScopeLabeler = { ids ->
                        // Brains that cannot be listed or named fall back to a generic label.
                        val names = runCatching { admin.brainAdministration.list(admin.binding) }
                            .getOrNull()
                            ?.associate { it.brainId to it.decryptedName }
                            ?: emptyMap()
                        ids.map { names[it] ?: "Encrypted Brain" }
                    },
                )
            }
            val state by vm.uiState.collectAsState()
            TeamMembersScreen(state, vm::onAction)
        }
        TeamSection.AUDIT -> {
            // The audit view model lives as long as the admin context. Leaving and re-entering
            // AUDIT creates a new instance, because remember is scoped to this branch.
            val vm = remember(admin) {
                TeamAuditViewModel(runtime.scope, admin.binding, admin.controlSession, admin.adminEndpoint)
            }
            LaunchedEffect(vm) { vm.onAction(TeamAuditAction.Refresh) }
            val state by vm.state.collectAsState()
            // Devices are reduced to the authorization state's enum name and the self flag, and
            // brains are passed through unchanged. Both lambdas run only when the security view
            // model calls them.
            val securityViewModel = remember(admin) {
                TeamSecurityStatusViewModel(
                    scope = runtime.scope,
                    lifecycleRecord = admin.lifecycleRecord,
                    listDevices = {
                        admin.deviceAdministration.list(admin.binding).devices.map { device ->
                            TeamDeviceObservation(
                                authorizationState = device.authorizationState.name,
                                isSelf = device.isSelf,
                            )
                        }
                    },
                    listBrains = { admin.brainAdministration.list(admin.binding) },
                ).also { it.onAction(TeamSecurityStatusAction.Refresh) }
            }
            val securityState by securityViewModel.state.collectAsState()
            // The security status panel is supplied as a slot, so it is composed inside the audit
            // screen.
            TeamAuditScreen(state, vm::onAction) { TeamSecurityStatusPanel(securityState, securityViewModel::onAction) }
        }
        TeamSection.DEVICES -> {
            val vm = remember(admin) {
                TeamDevicesViewModel(runtime.scope, admin.binding, admin.deviceAdministration)
            }
            // The devices view model is refreshed by a direct call rather than through an action.
            LaunchedEffect(vm) { vm.refresh() }
            val state by vm.state.collectAsState()
            TeamDevicesScreen(state, vm::onAction)
        }
        TeamSection.AI_POLICY -> {
            val vm = remember(admin) {
                TeamAiPolicyViewModel(runtime.scope, admin.binding, admin.controlSession, admin.aiGateway)
            }
            LaunchedEffect(vm) { vm.onAction(TeamAiPolicyAction.Refresh) }
            val state by vm.state.collectAsState()
            // The usage panel is composed as a slot of the AI policy screen.
            TeamAiPolicyScreen(state, vm::onAction) { TeamUsagePanel(ownUsageState, ownUsage::onAction) }
        }
        TeamSection.BRAINS -> {
            // The role and revocation flag are read the same way as for MEMBERS, so this view
            // model is also rebuilt when the overview finishes loading with revocation enabled.
            val currentRole = overview.currentRole()
            val revocationEnabled = overviewState.overview?.revocationEnabled == true
            val vm = remember(admin, currentRole, revocationEnabled) {
                // Each redrive call fetches a new control token from the session before calling
                // the admin endpoint.
                TeamBrainsViewModel(
                    scope = runtime.scope,
                    binding = admin.binding,
                    organizationRole = currentRole,
                    operations = TeamBrainAdministrationOperations(
                        binding = admin.binding,
                        administration = admin.brainAdministration,
                        reconcileBrains = admin.reconcileBrains,
                        redrive = {
                            admin.adminEndpoint.redriveProviderOperations(
                                admin.controlSession.controlToken(admin.binding),
                            )
                        },
                    ),
                    membersRepository = admin.membersRepository,
                    revocationEnabled = revocationEnabled,
                )
            }
            LaunchedEffect(vm) { vm.onAction(TeamBrainsAction.Refresh) }
            val state by vm.state.collectAsState()
            TeamBrainsScreen(state, vm::onAction)
        }
        TeamSection.RECOVERY -> {
            // The organization and sync space ids come from the binding, and the clock is taken
            // from the context, not read here.
            val vm = remember(admin) {
                TeamRecoveryViewModel(
                    scope = runtime.scope,
                    organizationId = admin.binding.organizationId,
                    syncSpaceId = admin.binding.syncSpaceId,
                    controller = admin.recoveryManager,
                    files = admin.recoveryFiles,
                    administration = admin.recoveryAdministration,
                    clockMillis = admin.clockMillis,
                )
            }
            val state by vm.state.collectAsState()
            TeamRecoveryScreen(state, vm::onAction)
        }
    }
}

/**
 * This pane is used only while the admin context is still being resolved.
 */
@Composable
private fun TeamStatusPane(message: String) {
    ScreenScaffold(title = "Team") { LoadingState(message) }
}

@Composable
private fun TeamUnavailablePane() {
    // This pane is shown when the lookup returns no admin context for the workspace.
    ScreenScaffold(title = "Team") { BasicText("Team administration is unavailable.") }
}
