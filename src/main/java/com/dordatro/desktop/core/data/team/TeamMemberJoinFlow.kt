/*
 * Takes a desktop through joining a team: sign-in, membership discovery, device and workspace
 * registration, then status polling. Callers use discover to get the membership summary and
 * provider environment that join needs, and join returns the profile that pollStatus takes.
 * Failures from the auth, setup and lifecycle layers are turned into discovery, join or status
 * values, or into a TeamJoinException with a join error code. Only join takes the mutex; discover
 * and pollStatus can run at any time.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.AuthErrorCode
import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import com.dordatro.desktop.core.auth.team.TeamMembershipDiscoveryEndpoint
import com.dordatro.desktop.core.auth.team.TeamMembershipSummary
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.auth.team.TeamWorkspaceLifecycleEndpoint
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.TeamLifecycleAccess
import com.dordatro.desktop.core.domain.team.TeamLifecycleErrorCode
import com.dordatro.desktop.core.domain.team.TeamLifecycleException
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleProjection
import com.dordatro.desktop.core.logging.Logger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TeamMemberJoinFlow(
    private val identitySession: IdentitySessionProvider,
    private val discovery: TeamMembershipDiscoveryEndpoint,
    private val deviceRegistrar: TeamDeviceRegistrar,
    private val workspaceRegistrar: TeamWorkspaceRegistrar,
    private val lifecycle: TeamWorkspaceLifecycleEndpoint,
    private val deviceId: () -> DeviceId?,
    private val logger: Logger,
) {
    /**
     * Makes join calls run one at a time, so two concurrent joins never interleave their device
     * and workspace registrations.
     */
    private val mutex = Mutex()

    /** Signs in through the identity session provider. */
    suspend fun signIn(): AuthSessionState = try {
        identitySession.signIn(null)
    } catch (e: AuthException) {
        // Provider-unavailable and port-unavailable auth errors become PROVIDER_UNAVAILABLE; every
        // other auth error becomes SIGNED_OUT.
        throw TeamJoinException(e.joinCodeOf(), "team sign-in failed", e)
    }

    /**
     * Claims pending invitations (best-effort), then lists the signed-in principal's
     * memberships through [TeamMembershipDiscoveryEndpoint].
     */
    suspend fun discover(): JoinDiscovery {
        // A null token, or an AuthException not marked retryable, means SignedOut; a retryable
        // AuthException gives a retryable Unavailable instead.
        val bearer = try {
            identitySession.accessToken()
        } catch (e: AuthException) {
            return if (e.retryable) JoinDiscovery.Unavailable(retryable = true)
            else JoinDiscovery.SignedOut
        } ?: return JoinDiscovery.SignedOut
        return try {
            // Claims run before listing so that invitations accepted here show up in the list that
            // follows; claim failures are swallowed inside claimInvitations.
            claimInvitations(bearer)
            val result = discovery.memberships(bearer)
            logger.info("team_join_discovered", "memberships" to result.memberships.size)
            // An empty list still carries the provider environment so the caller can report which
            // environment had no membership.
            if (result.memberships.isEmpty()) {
                JoinDiscovery.NoMembership(result.providerEnvironment)
            } else {
                JoinDiscovery.Candidates(result.providerEnvironment, result.memberships)
            }
        } catch (e: TeamSetupException) {
            // A missing bearer reads as signed out and a provider outage as retryable; any other
            // setup code is logged and reported as not retryable.
            when (e.code) {
                TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE -> JoinDiscovery.SignedOut
                TeamSetupErrorCode.PROVIDER_UNAVAILABLE -> JoinDiscovery.Unavailable(retryable = true)
                else -> {
                    logger.warn("team_join_discovery_failed", "code" to e.code.name)
                    JoinDiscovery.Unavailable(retryable = false)
                }
            }
        }
    }

    /**
     * Registers this desktop under the selected membership and registers the team
     * workspace. A device the server does not admit returns [JoinResult.DeviceBlocked];
     * other failures throw a coded [TeamJoinException].
     */
    suspend fun join(
        membership: TeamMembershipSummary,
        providerEnvironment: String,
        deviceDisplayName: String,
        platform: TeamDevicePlatform,
        workspaceDisplayName: String,
    ): JoinResult = mutex.withLock {
        // These checks run before any server call, so an inactive membership or an unready
        // organization fails without registering anything.
        requireJoinable(membership)
        require(workspaceDisplayName.isNotBlank()) { "workspace display name is blank" }
        // The subject comes from the current session state rather than the token, and becomes the
        // snapshot's externalSubjectRef; any non-Active state throws SIGNED_OUT.
        val subject = (identitySession.state.value as? AuthSessionState.Active)?.subject
            ?: throw TeamJoinException(TeamJoinErrorCode.SIGNED_OUT, "no active session")

        val registration = try {
            deviceRegistrar.register(
                displayName = deviceDisplayName,
                platform = platform,
                providerOrganizationRef = membership.providerOrganizationRef,
            )
        } catch (e: TeamSetupException) {
            throw TeamJoinException(e.joinCodeOf(), "device registration failed", e)
        }
        // The server's registration must match the selected membership on all three ids. If the
        // organization matches but syncSpaceId differs, this throws RESPONSE_INVALID and no
        // workspace is registered.
        if (registration.organizationId != membership.organizationId ||
            registration.syncSpaceId != membership.syncSpaceId ||
            registration.principalId != membership.principalId
        ) {
            logger.warn("team_join_scope_mismatch")
            throw TeamJoinException(TeamJoinErrorCode.RESPONSE_INVALID, "registration scope mismatch")
        }
        val participation = registration.participation
        // Only BLOCKED and LEFT stop the join here and skip workspace registration; every other
        // authorization state goes on to register the workspace.
        if (participation.authorizationState == TeamDeviceAuthorizationState.BLOCKED ||
            participation.authorizationState == TeamDeviceAuthorizationState.LEFT
        ) {
            // Not a malfunction: the server says this desktop cannot participate.
            logger.info(
                "team_join_device_not_admitted",
                "authorization" to participation.authorizationState.name,
            )
            return JoinResult.DeviceBlocked(participation)
        }

        // Ids come from the checked registration, the versions from the membership and the
        // participation, and the display name is trimmed; the provider is always the fixed workos
        // constant.
        val snapshot = ServerTeamMembershipSnapshot(
            principalId = registration.principalId,
            organizationId = registration.organizationId,
            syncSpaceId = registration.syncSpaceId,
            provider = PROVIDER_WORKOS,
            providerEnvironment = providerEnvironment,
            externalSubjectRef = subject,
            membershipVersion = membership.membershipVersion,
            deviceAuthorizationVersion = participation.authorizationVersion,
            displayName = workspaceDisplayName.trim(),
            providerOrganizationRef = membership.providerOrganizationRef,
        )
        val registered = workspaceRegistrar.registerTeamWorkspace(snapshot)
        logger.info(
            "team_join_registered",
            "created" to registered.created,
            "authorization" to participation.authorizationState.name,
        )
        JoinResult.Registered(
            workspaceId = registered.workspaceId,
            profile = registered.profile,
            participation = participation,
            workspaceCreated = registered.created,
        )
    }

    /**
     * Lists this device's lifecycle status and maps the registered row to a [JoinStatus]
     * — every state maps to a value; nothing is rendered from an exception alone.
     */
    suspend fun pollStatus(profile: TeamPrincipalProfile): JoinStatus {
        val bearer = try {
            identitySession.accessToken()
        } catch (e: AuthException) {
            return if (e.retryable) JoinStatus.Offline else JoinStatus.SignedOut
        } ?: return JoinStatus.SignedOut
        // With no local device id, the lifecycle endpoint is not called and the status is
        // NotRegistered.
        val device = deviceId()
            ?: return JoinStatus.NotRegistered
        val rows = try {
            // Only REAUTHENTICATION_REQUIRED means signed out; every other lifecycle error is
            // treated as offline, so polling can try again later.
            lifecycle.lifecycle(bearer, device)
        } catch (e: TeamLifecycleException) {
            return if (e.code == TeamLifecycleErrorCode.REAUTHENTICATION_REQUIRED) {
                JoinStatus.SignedOut
            } else {
                JoinStatus.Offline
            }
        }
        // A row matches only on the same organization, principal and sync space. A profile whose
        // syncSpaceId is null never matches and yields NotRegistered.
        val registered = rows.firstOrNull {
            it.organizationId == profile.organizationId &&
                it.principalId == profile.principalId &&
                profile.syncSpaceId != null && it.syncSpaceId == profile.syncSpaceId
        } ?: return JoinStatus.NotRegistered
        return when (TeamLifecycleAccess.from(registered)) {
            TeamLifecycleAccess.ACTIVE -> JoinStatus.Approved
            TeamLifecycleAccess.DEVICE_BLOCKED -> JoinStatus.DeviceBlocked
            TeamLifecycleAccess.BILLING_SUSPENDED -> JoinStatus.BillingSuspended
            TeamLifecycleAccess.ACCESS_REVOKED,
            TeamLifecycleAccess.REMOVED -> JoinStatus.MembershipNotActive(registered.membershipState)
            // A suspended row is split by its raw strings. For example, membership "ACTIVE" with
            // device "NOT_REGISTERED" gives NotRegistered, a membership other than "ACTIVE" gives
            // MembershipNotActive, and anything else awaits approval.
            TeamLifecycleAccess.SUSPENDED -> when {
                registered.membershipState != MEMBERSHIP_ACTIVE ->
                    JoinStatus.MembershipNotActive(registered.membershipState)
                registered.deviceAuthorizationState == DEVICE_NOT_REGISTERED ->
                    JoinStatus.NotRegistered
                else -> JoinStatus.AwaitingApproval
            }
        }
    }

    /**
     * Returns the number of accepted invitations, or 0 when the claim fails; discover ignores the
     * count.
     */
    private suspend fun claimInvitations(bearer: String): Int {
        return try {
            val accepted = discovery.claimInvitations(bearer)
            if (accepted > 0) logger.info("team_join_invitations_claimed", "accepted" to accepted)
            accepted
        } catch (e: CancellationException) {
            throw e
        } catch (e: TeamSetupException) {
            // Claiming is best-effort: a failed claim must not hide memberships the
            // principal already accepted. The discovery that follows reports outages.
            logger.info("team_join_claim_unavailable", "code" to e.code.name)
            0
        }
    }

    private fun requireJoinable(membership: TeamMembershipSummary) {
        if (membership.membershipState != MembershipEffectiveState.ACTIVE) {
            throw TeamJoinException(TeamJoinErrorCode.MEMBERSHIP_NOT_ACTIVE, "membership not active")
        }
        // The organization state is compared as a plain string, so any value other than "READY"
        // blocks the join.
        if (membership.organizationState != "READY") {
            throw TeamJoinException(TeamJoinErrorCode.ORGANIZATION_NOT_READY, "organization not ready")
        }
    }

    /**
     * Maps setup errors to join codes; setup codes without a case here become UNKNOWN.
     */
    private fun TeamSetupException.joinCodeOf(): TeamJoinErrorCode = when (code) {
        TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE -> TeamJoinErrorCode.SIGNED_OUT
        TeamSetupErrorCode.PROVIDER_UNAVAILABLE -> TeamJoinErrorCode.PROVIDER_UNAVAILABLE
        TeamSetupErrorCode.DEVICE_GLOBALLY_REVOKED -> TeamJoinErrorCode.DEVICE_GLOBALLY_REVOKED
        TeamSetupErrorCode.MEMBERSHIP_INACTIVE -> TeamJoinErrorCode.MEMBERSHIP_NOT_ACTIVE
        TeamSetupErrorCode.RESPONSE_INVALID -> TeamJoinErrorCode.RESPONSE_INVALID
        else -> TeamJoinErrorCode.UNKNOWN
    }

    private fun AuthException.joinCodeOf(): TeamJoinErrorCode = when (code) {
        AuthErrorCode.PROVIDER_UNAVAILABLE,
        AuthErrorCode.PORT_UNAVAILABLE,
        -> TeamJoinErrorCode.PROVIDER_UNAVAILABLE
        else -> TeamJoinErrorCode.SIGNED_OUT
    }

    /**
     * These strings are compared against the string fields of lifecycle rows in pollStatus, and
     * PROVIDER_WORKOS is written into every join snapshot.
     */
    private companion object {
        const val PROVIDER_WORKOS = "workos"
        const val MEMBERSHIP_ACTIVE = "ACTIVE"
        const val DEVICE_NOT_REGISTERED = "NOT_REGISTERED"
    }
}
