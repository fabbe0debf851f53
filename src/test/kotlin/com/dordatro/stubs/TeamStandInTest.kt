package com.dordatro.stubs

import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.DefaultTeamControlSession
import com.dordatro.desktop.core.auth.team.TeamChallengeTranscript
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import com.dordatro.desktop.core.auth.team.TeamDeviceProofCommit
import com.dordatro.desktop.core.auth.team.TeamMembershipSummary
import com.dordatro.desktop.core.auth.team.TeamRecoverySetupRequest
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSessionException
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.data.team.TeamDeviceRegistrar
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.OrgRecoveryDisclosureAcknowledgement
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.network.auth.KtorTeamAdminEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamBootstrapEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamDeviceRegistrationEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamMembershipDiscoveryEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamRecoverySetupEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamSessionEndpoint
import com.dordatro.desktop.core.network.auth.KtorTeamWorkspaceLifecycleEndpoint
import com.dordatro.stubs.controlplane.createTeam
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** A team on the control-plane stand-in: its owner's setup, then a member's join. */
class TeamStandInTest {
    private val rig = StandInRig()
    private val discovery = KtorTeamMembershipDiscoveryEndpoint(rig.http, rig.url, QuietLogger)
    private val sessions = KtorTeamSessionEndpoint(rig.http, rig.url, rig.clock, QuietLogger)
    private val admin = KtorTeamAdminEndpoint(rig.http, rig.url, QuietLogger)

    @AfterTest
    fun close() = rig.close()

    private fun registrar(identity: IdentitySessionProvider, folder: StandInRig.DataFolder) =
        TeamDeviceRegistrar(identity, folder.identityStore, KtorTeamDeviceRegistrationEndpoint(rig.http, rig.url, QuietLogger), rig.clock, QuietLogger)

    private suspend fun controlToken(identity: IdentitySessionProvider, folder: StandInRig.DataFolder, membership: TeamMembershipSummary): TeamControlToken =
        DefaultTeamControlSession(identity, folder.identityStore, sessions, rig.clock, QuietLogger, { membership.providerOrganizationRef })
            .controlToken(TeamSessionBinding(membership.organizationId, membership.syncSpaceId, membership.principalId))

    /**
     * The team a purchase would make, set up by its owner's device: registration, the signed
     * bootstrap and the recovery key upload (the steps of TeamSetupFlow, which is not built yet).
     * Returns the owner's control token.
     */
    private suspend fun ownerSetUpTeam(): TeamControlToken {
        rig.standIn.createTeam("olive@example.test", "Acme")
        val owner = rig.identity("olive@example.test")
        owner.signIn(null)
        val desk = rig.DataFolder("olive", owner)
        registrar(owner, desk).register("Olive's desk", TeamDevicePlatform.MACOS)
        val bootstrap = KtorTeamBootstrapEndpoint(rig.http, rig.url, rig.clock, QuietLogger)
        val identity = desk.identityStore.ensureIdentity()
        val bearer = checkNotNull(owner.accessToken())
        val challenge = bootstrap.requestChallenge(bearer, identity.deviceId)
        val at = rig.clock.millis()
        val signature = desk.identityStore.sign(
            TeamChallengeTranscript.bytes(challenge.challengeId, challenge.nonce, challenge.principalId, identity.deviceId, challenge.organizationId, challenge.syncSpaceId, challenge.audience, at),
        )
        val capability = bootstrap.commit(TeamDeviceProofCommit(bearer, challenge.challengeId, identity.deviceId, challenge.syncSpaceId, challenge.nonce, at, signature))
        val recovery = OrgRecoveryPackageCodec().generate(challenge.organizationId, challenge.syncSpaceId, at)
        KtorTeamRecoverySetupEndpoint(rig.http, rig.url, QuietLogger).setup(
            TeamRecoverySetupRequest(capability, recovery.publicInfo, 1, OrgRecoveryDisclosureAcknowledgement(challenge.organizationId, recovery.publicInfo.keyId, at)),
        )
        val membership = discovery.memberships(checkNotNull(owner.accessToken())).memberships.single()
        assertEquals("READY", membership.organizationState)
        return controlToken(owner, desk, membership)
    }

    @Test
    fun `a team that is not paid takes no invitation and gives no sync capability`() = runBlocking {
        val ownerToken = ownerSetUpTeam()
        val refused = assertFailsWith<TeamAdminException> { admin.createInvitation(ownerToken, "mia@example.test", TeamRole.MEMBER, UUID.randomUUID().toString()) }
        assertEquals(TeamAdminErrorCode.COMMERCIAL_READ_ONLY, refused.code)
        assertFailsWith<TeamSessionException> { sessions.issue(ownerToken) }
        Unit
    }

    @Test
    fun `an invited member joins a paid team with an allowed device and opens team sync`() = runBlocking {
        val ownerToken = ownerSetUpTeam()
        rig.standIn.markTeamPaid(ownerToken.claims.organizationId.value)
        admin.createInvitation(ownerToken, "mia@example.test", TeamRole.MEMBER, UUID.randomUUID().toString())

        val member = rig.identity("mia@example.test")
        member.signIn(null)
        assertEquals(1, discovery.claimInvitations(checkNotNull(member.accessToken())))
        val membership = discovery.memberships(checkNotNull(member.accessToken())).memberships.single()
        assertEquals(MembershipEffectiveState.ACTIVE, membership.membershipState)
        val laptop = rig.DataFolder("mia", member)
        val registration = registrar(member, laptop).register("Mia's laptop", TeamDevicePlatform.WINDOWS, membership.providerOrganizationRef)
        assertEquals(TeamDeviceAuthorizationState.ALLOWED, registration.participation.authorizationState)

        val lifecycle = KtorTeamWorkspaceLifecycleEndpoint(rig.http, rig.url, QuietLogger)
            .lifecycle(checkNotNull(member.accessToken()), registration.participation.deviceId).single()
        assertEquals(TeamLifecycleAccess.ACTIVE, TeamLifecycleAccess.from(lifecycle))
        val capability = sessions.issue(controlToken(member, laptop, membership))
        assertEquals(membership.principalId, capability.claims.principalId)
    }
}
