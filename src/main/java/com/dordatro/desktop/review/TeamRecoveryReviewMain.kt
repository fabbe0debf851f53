/*
 * Runs a standalone desktop window for reviewing Team device registration, recovery and
 * first-owner setup against a live backend. main resolves the connection settings once, builds one
 * TeamRecoveryReviewHost from them and ties the host's lifetime to the composition. The UI reads
 * the host's state flow and view models, and sends its own intents back through host.onAction.
 * Each embedded feature screen talks to its own view model instead. On every recomposition
 * TeamRecoveryReviewApp picks one of three screens: first-owner setup, a settings form with
 * registration status, or a tabbed view over the devices, recovery and brain drill view models.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.features.team.TeamDevicesScreen
import com.dordatro.desktop.features.team.TeamDevicesViewModel
import com.dordatro.desktop.features.team.TeamOwnerSetupScreen
import com.dordatro.desktop.features.team.TeamOwnerSetupViewModel
import com.dordatro.desktop.features.team.TeamRecoveryScreen
import com.dordatro.desktop.features.team.TeamRecoveryViewModel
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Dedicated Team recovery review host.
 */

private const val WORKOS_STAGING_ISSUER = "https://api.workos.com/user_management/client_YOUR_WORKOS_CLIENT_ID"

/**
 * Reads a JVM system property and returns fallback when the property is not set, so every caller
 * below gets a non-null value.
 */
internal fun systemValue(name: String, fallback: String = ""): String = System.getProperty(name, fallback)

private const val WORKOS_AUTHORIZATION_ENDPOINT = "https://api.workos.com/user_management/authorize"

private const val WORKOS_TOKEN_ENDPOINT = "https://api.workos.com/user_management/authenticate"

private const val WORKOS_LOGOUT_ENDPOINT = "https://api.workos.com/user_management/sessions/logout"

fun main() = application {
    // Environment variables win over system properties, which win over the defaults.
    val config = remember {
        // Each setting is resolved on its own, so one can come from the environment and the next
        // from a property or a default. An environment variable that is set but empty still wins,
        // because only a null from getenv triggers the fallback.
        TeamRecoveryReviewUiState(
            serverUrl = System.getenv("DORDATRO_TEAM_RECOVERY_REVIEW_SERVER_URL")
                ?: systemValue("dordatro.teamRecoveryReview.serverUrl", "https://service.example/api"),
            providerEnvironment = System.getenv("DORDATRO_TEAM_RECOVERY_REVIEW_ISSUER")
                ?: systemValue("dordatro.teamRecoveryReview.issuer", WORKOS_STAGING_ISSUER),
            workosClientId = System.getenv("DORDATRO_TEAM_RECOVERY_REVIEW_WORKOS_CLIENT_ID")
                ?: systemValue("dordatro.teamRecoveryReview.workosClientId", "client_YOUR_WORKOS_CLIENT_ID"),
            authorizationEndpoint = System.getenv("DORDATRO_TEAM_RECOVERY_REVIEW_WORKOS_AUTHORIZATION_ENDPOINT")
                ?: systemValue(
                    "dordatro.teamRecoveryReview.workosAuthorizationEndpoint",
                    WORKOS_AUTHORIZATION_ENDPOINT,
                ),
            tokenEndpoint = System.getenv("DORDATRO_TEAM_RECOVERY_REVIEW_WORKOS_TOKEN_ENDPOINT")
                ?: systemValue(
                    "dordatro.teamRecoveryReview.workosTokenEndpoint",
                    WORKOS_TOKEN_ENDPOINT,
                ),
            logoutEndpoint = System.getenv("DORDATRO_TEAM_RECOVERY_REVIEW_WORKOS_LOGOUT_ENDPOINT")
                ?: systemValue(
                    "dordatro.teamRecoveryReview.workosLogoutEndpoint",
                    WORKOS_LOGOUT_ENDPOINT,
                ),
            workosOrganizationId = System.getenv("DORDATRO_TEAM_RECOVERY_REVIEW_WORKOS_ORGANIZATION")
                ?: systemValue("dordatro.teamRecoveryReview.workosOrganization", "org_YOUR_WORKOS_ORGANIZATION_ID"),
        )
    }
    // Keyed on config, which is itself remembered once, so the host is built once per
    // composition. The host is closed when this composition leaves, so work launched by the host
    // cannot outlive the window.
    val host = remember(config) {
        TeamRecoveryReviewHost(config)
    }
    // Because the effect is keyed on host, a replaced host would have its disposal run before the
    // new host's effect starts.
    DisposableEffect(host) { TeamRecoveryReviewDisposable(host) }
    // Closing the window calls exitApplication, which ends the application composition and so
    // triggers the disposal registered above.
    Window(
        onCloseRequest = ::exitApplication,
        title = "Dordatro Team recovery review",
        state = rememberWindowState(width = 840.dp, height = 720.dp),
    ) {
        DordatroTheme {
            TeamRecoveryReviewApp(host)
        }
    }
}

/**
 * Chooses the visible screen in priority order. The setup screen shows whenever setupOpen is true
 * and a setup view model exists. Otherwise the connected tabs show, but only when participation is
 * ALLOWED and all three view models exist. The settings form shows in every other case. Example:
 * participation ALLOWED with brainRecoveryViewModel null still shows the settings form.
 */
@Composable
internal fun TeamRecoveryReviewApp(host: TeamRecoveryReviewHost) {
    val state by host.state.collectAsState()
    // The view models are copied into locals so that the null checks below smart-cast them to
    // non-null types for ConnectedReview.
    val recoveryViewModel = host.recoveryViewModel
    val devicesViewModel = host.devicesViewModel
    val brainRecoveryViewModel = host.brainRecoveryViewModel
    val setupViewModel = host.setupViewModel
    // A null participation counts as not allowed.
    val allowed = state.participation == TeamDeviceAuthorizationState.ALLOWED
    if (state.setupOpen && setupViewModel != null) {
        // Collected only inside this branch, so the setup view model's flow is observed only while
        // the setup screen is on screen.
        val setupState by setupViewModel.state.collectAsState()
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        ) {
            TeamOwnerSetupScreen(setupState, setupViewModel::onAction)
            // This button only asks the host to close setup. The screen changes once the host's
            // state reports setupOpen as false.
            OutlinedButton(
                onClick = { host.onAction(TeamRecoveryReviewAction.CloseFirstOwnerSetup) },
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
            ) { Text("OK") }
        }
        // Returning early keeps the setup screen exclusive, even when the device is already
        // allowed.
        return
    }
    if (
        !allowed ||
        recoveryViewModel == null ||
        devicesViewModel == null ||
        brainRecoveryViewModel == null
    ) {
        ConfigurationReview(state, host::onAction)
        return
    }
    ConnectedReview(
        state,
        recoveryViewModel,
        devicesViewModel,
        brainRecoveryViewModel,
        host,
    )
}

/**
 * Shows the editable connection settings, the two start buttons, any sign-in URL and the
 * registration status. Every field is controlled: it displays the host's current value and sends
 * each edit as a change action. Typed text therefore appears only after the host updates its
 * state.
 */
@Composable
private fun ConfigurationReview(
    state: TeamRecoveryReviewUiState,
    onAction: (TeamRecoveryReviewAction) -> Unit,
) {
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(24.dp)) {
        // Marked as a heading so screen readers can jump straight to it.
        Text(
            "Phase 8 Team recovery review",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "Close the normal Dordatro app first. This review host uses the " +
                "production device identity, OS keyring, WorkOS browser login, Team " +
                "backend and native file dialogs.",
        )
        Spacer(Modifier.height(16.dp))
        ReviewField(
            state.serverUrl,
            "Dordatro API base URL",
        ) { onAction(TeamRecoveryReviewAction.ServerUrlChanged(it)) }
        ReviewField(
            state.workosClientId,
            "WorkOS native client ID",
        ) { onAction(TeamRecoveryReviewAction.WorkosClientIdChanged(it)) }
        ReviewField(
            state.authorizationEndpoint,
            "WorkOS authorization endpoint",
        ) {
            onAction(TeamRecoveryReviewAction.AuthorizationEndpointChanged(it))
        }
        ReviewField(
            state.tokenEndpoint,
            "WorkOS token endpoint",
        ) {
            onAction(TeamRecoveryReviewAction.TokenEndpointChanged(it))
        }
        ReviewField(
            state.logoutEndpoint,
            "WorkOS logout endpoint",
        ) {
            onAction(TeamRecoveryReviewAction.LogoutEndpointChanged(it))
        }
        ReviewField(
            state.workosOrganizationId,
            "WorkOS organization ID",
        ) { onAction(TeamRecoveryReviewAction.WorkosOrganizationChanged(it)) }
        ReviewField(
            state.deviceDisplayName,
            "This device's review name",
        ) { onAction(TeamRecoveryReviewAction.DeviceDisplayNameChanged(it)) }
        ReviewField(
            state.providerEnvironment,
            "WorkOS environment issuer (local profile axis)",
        ) { onAction(TeamRecoveryReviewAction.ProviderEnvironmentChanged(it)) }
        // Both buttons are disabled while either the connect flow or the setup flow is running, so
        // neither can be started twice or alongside the other.
        val busy = state.connecting || state.openingSetup
        Row {
            Button(
                onClick = { onAction(TeamRecoveryReviewAction.Connect) },
                enabled = !busy,
            ) {
                // Only the connect button changes its label while connecting. The setup button
                // below has its own label for openingSetup.
                Text(if (state.connecting) "Connecting…" else "Sign in and register/refresh this device")
            }
            Spacer(Modifier.width(12.dp))
            OutlinedButton(
                onClick = { onAction(TeamRecoveryReviewAction.OpenFirstOwnerSetup) },
                enabled = !busy,
            ) {
                Text(if (state.openingSetup) "Preparing setup…" else "First-Owner setup")
            }
        }
        Text(
            "Only the purchase-bound Owner uses this, once, on the first device. " +
                "It commits the one-time bootstrap, saves the organization recovery " +
                "package and makes the Organization READY.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The URL block appears only while the host holds a sign-in URL. SelectionContainer makes
        // the text selectable so it can be copied by hand.
        state.signInUrl?.let { url ->
            Spacer(Modifier.height(8.dp))
            Text(
                "Sign-in URL (if no browser page appeared, copy this into any browser within 5 minutes):",
                style = MaterialTheme.typography.bodySmall,
            )
            SelectionContainer {
                Text(url, style = MaterialTheme.typography.bodySmall)
            }
        }
        ReviewRegistrationStatus(state)
    }
}

/**
 * Single-line text field at a fixed 640 dp width, shared by every setting in the form.
 */
@Composable
private fun ReviewField(
    value: String,
    label: String,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.width(640.dp),
        singleLine = true,
        label = { Text(label) },
    )
}

/**
 * Shows nothing for a null participation and nothing for a null error. The two blocks are
 * independent, so an error can appear without any registration details.
 */
@Composable
private fun ReviewRegistrationStatus(state: TeamRecoveryReviewUiState) {
    state.participation?.let { deviceState ->
        Spacer(Modifier.height(12.dp))
        // The authorization state's name is passed to the string helper as display text. Missing
        // principal or device IDs go through orEmpty, so their lines still render instead of being
        // hidden.
        Text(Strings.teamRecoveryReviewRegistration(deviceState.name))
        SelectionContainer {
            Column {
                Text(Strings.teamRecoveryCurrentPrincipal(state.principalId.orEmpty()))
                Text(Strings.teamRecoveryReviewDevice(state.deviceId.orEmpty()))
            }
        }
        // The approval hint appears for any state other than ALLOWED. An ALLOWED device only
        // reaches this form when one of the view models is missing.
        if (deviceState != TeamDeviceAuthorizationState.ALLOWED) {
            Text(
                "This device is not yet allowed. On an Owner/Admin device, open " +
                    "the Devices tab and approve it; then refresh registration here.",
            )
        }
    }
    state.error?.let { detail ->
        Spacer(Modifier.height(12.dp))
        Text(
            detail,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.semantics {
                // An assertive live region makes accessibility services announce a new error
                // immediately, without waiting for the current announcement.
                liveRegion = LiveRegionMode.Assertive
            },
        )
    }
}

/**
 * Shows a header with the principal and device IDs and a refresh button, then three tabs over the
 * devices, platform recovery and brain drill view models. The selected tab index lives only in
 * this composable's remembered state. It resets to the devices tab whenever another screen
 * replaces this one and the user later returns.
 */
@Composable
private fun ConnectedReview(
    state: TeamRecoveryReviewUiState,
    recoveryViewModel: TeamRecoveryViewModel,
    devicesViewModel: TeamDevicesViewModel,
    brainRecoveryViewModel: TeamBrainRecoveryDrillViewModel,
    host: TeamRecoveryReviewHost,
) {
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
        ) {
            SelectionContainer(Modifier.weight(1f)) {
                Column {
                    val principalId = state.principalId.orEmpty()
                    Text(Strings.teamRecoveryCurrentPrincipal(principalId))
                    val deviceId = state.deviceId.orEmpty()
                    Text(Strings.teamRecoveryReviewDevice(deviceId))
                }
            }
            Spacer(Modifier.width(16.dp))
            // Sends the same Connect action as the settings form's sign-in button, so registration
            // can be refreshed without leaving this view.
            OutlinedButton(
                onClick = { host.onAction(TeamRecoveryReviewAction.Connect) },
            ) { Text("Refresh registration") }
        }
        PrimaryTabRow(selectedTabIndex = tab) {
            Tab(
                selected = tab == 0,
                onClick = { tab = 0 },
                text = { Text(Strings.teamRecoveryReviewDevicesTab()) },
            )
            Tab(
                selected = tab == 1,
                onClick = { tab = 1 },
                text = { Text(Strings.teamRecoveryReviewPlatformTab()) },
            )
            Tab(
                selected = tab == 2,
                onClick = { tab = 2 },
                text = { Text(Strings.teamRecoveryReviewBrainTab()) },
            )
        }
        // Only the selected branch is composed, so only that view model's state is collected. Any
        // index other than 0 or 1 falls through to the brain drill screen.
        when (tab) {
            0 -> {
                val devices by devicesViewModel.state.collectAsState()
                TeamDevicesScreen(devices, devicesViewModel::onAction)
            }
            1 -> {
                val recovery by recoveryViewModel.state.collectAsState()
                TeamRecoveryScreen(recovery, recoveryViewModel::onAction)
            }
            else -> {
                val brainDrill by brainRecoveryViewModel.state.collectAsState()
                TeamBrainRecoveryDrillScreen(brainDrill, brainRecoveryViewModel::onAction)
            }
        }
    }
}
