/*
 * Runs the full member-join path over HTTP against a StandInRig control plane. An owner desk sets
 * up a team, has it marked paid and invites a member. A second desk then signs in, discovers the
 * invitation, joins, registers its device and gets a team workspace database. TeamDesk builds one
 * desktop's registrars, flows and endpoints over its own data folder and workspace manager,
 * sharing the rig's HTTP client, URL and clock. A second test checks that the workspace manager
 * reuses an open handle and reopens a closed database.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.team.DefaultTeamControlSession
import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.OrgRecoveryDisclosureAcknowledgement
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.network.auth.KtorTeamAdminEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamBootstrapEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceRegistrationEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamMembershipDiscoveryEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamRecoverySetupEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamSessionEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamWorkspaceLifecycleEndpoint
import com.dordatro.stubs.StandInRig
import com.dordatro.stubs.controlplane.createTeam
import java.nio.file.Files
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * One desktop of a team on the control-plane stand-in, its team classes built as AppDependencies
 * builds them (joinOperations, buildTeamSetupFlow).
 */
internal class TeamDesk(private val rig: StandInRig, name: String, email: String) {
    /**
     * Each desk gets an identity for its email and a data folder named after the desk.
     */
    val identity = rig.identity(email)
    val folder = rig.DataFolder(name, identity)
    /**
     * Workspace databases go under <name>-workspaces in the rig directory, which is where the join
     * test later looks for the file.
     */
    val workspaces = WorkspaceDatabaseManager(rig.dir.resolve("$name-workspaces"), folder.secrets, rig.clock, QuietLogger)
    val profiles = GlobalTeamProfileStore(folder.global.database, rig.clock, folder.global.writeLock)
    val discovery = KtorTeamMembershipDiscoveryEndpoint(rig.http, rig.url, QuietLogger)
    /**
     * Device registration works through the folder's identity store, and the join flow later reads
     * the device id back from that same store.
     */
    private val deviceRegistrar = TeamDeviceRegistrar(
        identity, folder.identityStore, KtorTeamDeviceRegistrationEndpoint(rig.http, rig.url, QuietLogger), rig.clock, QuietLogger,
    )
    private val workspaceRegistrar =
        TeamWorkspaceRegistrar(folder.global, profiles, workspaces, rig.clock, Dispatchers.IO, QuietLogger)

    /**
     * The device id is read by a lambda at call time, so it sees the id stored during registration
     * rather than a value captured at construction.
     */
    val joinFlow = TeamMemberJoinFlow(
        identity,
        discovery,
        deviceRegistrar,
        workspaceRegistrar,
        KtorTeamWorkspaceLifecycleEndpoint(rig.http, rig.url, QuietLogger),
        { folder.identityStore.current()?.deviceId },
        QuietLogger,
    )

    /**
     * A setup flow is built per call because the provider environment is only known after
     * membership discovery.
     */
    fun setupFlow(providerEnvironment: String) = TeamSetupFlow(
        identity,
        folder.identityStore,
        deviceRegistrar,
        KtorTeamBootstrapEndpoint(rig.http, rig.url, rig.clock, QuietLogger),
        KtorTeamRecoverySetupEndpoint(rig.http, rig.url, QuietLogger),
        workspaceRegistrar,
        OrgRecoveryPackageCodec(),
        OrgRecoveryKeyStore(folder.secrets),
        providerEnvironment,
        rig.clock,
        QuietLogger,
    )

    /**
     * The provider organization reference is supplied through a lambda, so the session asks for it
     * only when it needs it.
     */
    fun controlSession(providerOrganizationRef: String?) = DefaultTeamControlSession(
        identity, folder.identityStore, KtorTeamSessionEndpoint(rig.http, rig.url, rig.clock, QuietLogger), rig.clock, QuietLogger,
        { providerOrganizationRef },
    )
}

class TeamMemberJoinJobTest {
    private val rig = StandInRig()

    @AfterTest
    fun close() = rig.close()

    @Test
    fun `an invited member signs in, claims the invitation, registers this desktop and gets the team workspace`() = runBlocking {
        // The owner sets up the bought team, the test marks it paid, and the owner invites Mia.
        val organization = rig.standIn.createTeam("olive@example.test", "Acme")
        val olive = TeamDesk(rig, "olive", "olive@example.test")
        olive.identity.signIn(null)
        // Discovery with the owner's access token supplies the provider environment the setup flow
        // needs.
        val environment = olive.discovery.memberships(checkNotNull(olive.identity.accessToken())).providerEnvironment
        val setup = olive.setupFlow(environment)
        val prepared = setup.prepareFirstOwnerSetup("Olive's desk", TeamDevicePlatform.MACOS)
        // Completing setup takes an acknowledgement of the recovery disclosure for the prepared
        // organization and recovery key id, timestamped from the rig clock.
        val owner = setup.completeFirstOwnerSetup(
            OrgRecoveryDisclosureAcknowledgement(prepared.organizationId, prepared.presentation.recoveryKeyId, rig.clock.millis()),
            "Acme",
        )
        // The team is marked paid after setup, before the owner's membership is read and the
        // invitation created.
        rig.standIn.markTeamPaid(organization)
        val ownerMembership = olive.discovery.memberships(checkNotNull(olive.identity.accessToken())).memberships.single()
        // The control token is bound to the owner's organization, sync space and principal, and it
        // authorizes the admin call that creates the invitation.
        val ownerToken = olive.controlSession(ownerMembership.providerOrganizationRef)
            .controlToken(TeamSessionBinding(owner.organizationId, owner.syncSpaceId, ownerMembership.principalId))
        KtorTeamAdminEndpoint(rig.http, rig.url, QuietLogger)
            .createInvitation(ownerToken, "mia@example.test", TeamRole.MEMBER, UUID.randomUUID().toString())

        val mia = TeamDesk(rig, "mia", "mia@example.test")
        // Sign-in is expected to end Active; discover then returns the invitation as the only
        // candidate membership.
        assertIs<AuthSessionState.Active>(mia.joinFlow.signIn())
        val candidates = assertIs<JoinDiscovery.Candidates>(mia.joinFlow.discover())
        val membership = candidates.memberships.single()
        assertEquals(owner.organizationId, membership.organizationId)
        // join registers this desktop and creates the team workspace, which the result reports
        // through workspaceCreated.
        val joined = assertIs<JoinResult.Registered>(
            mia.joinFlow.join(membership, candidates.providerEnvironment, "Mia's laptop", TeamDevicePlatform.WINDOWS, "Acme"),
        )
        assertTrue(joined.workspaceCreated)
        // Polling the stored profile reports the membership as Approved.
        assertEquals(JoinStatus.Approved, mia.joinFlow.pollStatus(joined.profile))
        // A restart resumes this join until the workspace is activated.
        val subject = (mia.identity.state.value as AuthSessionState.Active).subject
        // pendingJoinFor picks, from all stored profiles, the one for this signed-in subject,
        // which is how a restart finds an unfinished join.
        assertEquals(joined.workspaceId, pendingJoinFor(mia.profiles.all(), subject)?.workspaceId)
        assertEquals(membership.principalId, mia.profiles.find(joined.workspaceId)?.principalId)
        // The database file is named workspace_<id>.sqlite inside the member desk's workspace
        // folder.
        assertTrue(Files.exists(rig.dir.resolve("mia-workspaces/workspace_${joined.workspaceId.value}.sqlite")))
        // use closes the handle after checking that the manifest carries the joined workspace id.
        mia.workspaces.open(joined.workspaceId, "TEAM").use { workspace ->
            assertEquals(joined.workspaceId.value, workspace.database.workspaceManifestQueries.selectManifest().executeAsOne().workspace_id)
        }
    }

    @Test
    fun `a team workspace database opens in its folder, keeps one handle while open and reopens with its stored key`() {
        // The manager is given a memory secret store, so the key written on first open is still
        // there when the same manager reopens the file.
        val secrets = MemorySecretStore()
        val root = Files.createTempDirectory("team-workspaces")
        val workspaceId = WorkspaceId.random()
        WorkspaceDatabaseManager(root, secrets, rig.clock, QuietLogger).use { manager ->
            val handle = manager.open(workspaceId, "TEAM")
            // A second open while the workspace is open returns the very same handle.
            assertTrue(handle === manager.open(workspaceId, "TEAM"))
            assertEquals("TEAM", handle.database.workspaceManifestQueries.selectManifest().executeAsOne().type)
            // Closing drops the handle from the manager, but the database file stays on disk.
            manager.closeWorkspace(workspaceId)
            assertEquals(null, manager.opened(workspaceId))
            assertTrue(Files.exists(root.resolve("workspace_${workspaceId.value}.sqlite")))
            // Reopening the closed workspace reads the same manifest, so the stored key still
            // opens the file.
            assertEquals(workspaceId.value, manager.open(workspaceId, "TEAM").database.workspaceManifestQueries.selectManifest().executeAsOne().workspace_id)
        }
    }
}
