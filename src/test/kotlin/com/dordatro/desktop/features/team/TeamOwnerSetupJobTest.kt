/*
 * Walks the team owner setup view model through its whole sequence against the rig: signed out,
 * sign-in, confirmation with a ready probe, recovery key and package, acknowledgement, completion.
 * Each action is sent only after awaitState has seen the state that accepts it, since the states
 * follow one another. The composition's lambdas share the flow variable, so the setup flow is
 * created once and the same instance is the one discarded. Afterwards the workspace profile and
 * the server's membership state are checked.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.app.composition.TeamOwnerSetupComposition
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamDesk
import com.dordatro.desktop.core.data.team.TeamOwnerSetupDiscovery
import com.dordatro.desktop.core.data.team.TeamSetupFlow
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.platform.NativeTeamRecoveryPackageFiles
import com.dordatro.desktop.core.platform.TeamRecoveryPackageDialog
import com.dordatro.stubs.StandInRig
import com.dordatro.stubs.controlplane.createTeam
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The owner of a bought team sets it up on this desktop, through the setup screen's view model. */
class TeamOwnerSetupJobTest {
    private val rig = StandInRig()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun close() {
        scope.cancel()
        rig.close()
    }

    /**
     * Suspends until a state matches, giving up with a timeout exception after thirty seconds.
     */
    private suspend fun TeamOwnerSetupViewModel.awaitState(predicate: (TeamOwnerSetupUiState) -> Boolean) =
        withTimeout(30_000) { state.first(predicate) }

    @Test
    fun `an owner signs in, creates the recovery key, saves the package and completes the team setup`() = runBlocking {
        val organization = rig.standIn.createTeam("olive@example.test", "Acme")
        val olive = TeamDesk(rig, "olive", "olive@example.test")
        val saved = rig.dir.resolve("acme-recovery")
        // Holds the setup flow once flowFor has made it; discardProgress does nothing while it is
        // still null.
        var flow: TeamSetupFlow? = null
        val operations = TeamOwnerSetupComposition(
            serverUrl = rig.url,
            identity = olive.identity,
            signInUrl = null,
            discovery = TeamOwnerSetupDiscovery(olive.identity, olive.discovery, QuietLogger),
            flowFor = { environment -> flow ?: olive.setupFlow(environment).also { flow = it } },
            activateWorkspace = { TeamActivationResult.Waiting(TeamActivationResult.Reason.SERVER_AUTHORITY_UNAVAILABLE) },
            discardProgress = { flow?.discard() },
            browser = {},
            logger = QuietLogger,
        )
        val files = NativeTeamRecoveryPackageFiles(
            object : TeamRecoveryPackageDialog {
                override suspend fun chooseImportPath(): Path? = null
                // Every export lands at saved. The package file then takes saved's name with the
                // .dordatro-recovery extension added, which is the path read back below.
                override suspend fun chooseExportPath(defaultFileName: String): Path = saved
            },
        )
        // The setup lambda always answers Ready with the composition above, and the rig's clock
        // supplies the time.
        val viewModel = TeamOwnerSetupViewModel(scope, { TeamOwnerSetupSetup.Ready(operations) }, files, rig.clock::millis)

        viewModel.awaitState { it is TeamOwnerSetupUiState.SignedOut }
        viewModel.onAction(TeamOwnerSetupAction.SignIn)
        viewModel.awaitState { it is TeamOwnerSetupUiState.Confirm && it.probe == SetupProbe.Ready }
        viewModel.onAction(TeamOwnerSetupAction.Continue)
        val recovery = viewModel.awaitState { it is TeamOwnerSetupUiState.Recovery } as TeamOwnerSetupUiState.Recovery
        assertTrue(recovery.recoveryCode.isNotBlank())
        // The recovery key is already stored in the desk's secrets by the time the Recovery state
        // appears, before any package is saved.
        assertTrue(OrgRecoveryKeyStore(olive.folder.secrets).exists(OrganizationId(organization)))
        viewModel.onAction(TeamOwnerSetupAction.SavePackage)
        viewModel.awaitState { it is TeamOwnerSetupUiState.Recovery && it.packageSaved }
        val packageFile = saved.resolveSibling("acme-recovery.dordatro-recovery")
        assertTrue(Files.size(packageFile) > 0)
        viewModel.onAction(TeamOwnerSetupAction.AcknowledgementChanged(true))
        viewModel.onAction(TeamOwnerSetupAction.Complete)
        // Waiting for Blocked too makes a blocked setup end the wait at once, and the cast below
        // then fails instead of timing out.
        val ready = viewModel.awaitState { it is TeamOwnerSetupUiState.Ready || it is TeamOwnerSetupUiState.Blocked }
        ready as TeamOwnerSetupUiState.Ready

        assertEquals(OrganizationId(organization), olive.profiles.find(ready.workspaceId)?.organizationId)
        // The owner's only membership, read with the owner's access token, must be READY on the
        // server.
        val membership = olive.discovery.memberships(checkNotNull(olive.identity.accessToken())).memberships.single()
        assertEquals("READY", membership.organizationState)
    }
}
