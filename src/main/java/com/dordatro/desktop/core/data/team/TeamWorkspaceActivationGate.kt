/*
 * Decides whether a workspace's team coordinator may be switched on, and switches it on only when
 * nothing blocks it. activate looks up the workspace profile and obtains a control token and a
 * sync capability from the session binding. It checks both credentials against the profile and
 * against each other, then checks expiry against the shared clock and then key readiness. The
 * first failing check becomes the Waiting reason; only when all pass does it activate the
 * coordinator and return Activated.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSessionException
import com.dordatro.desktop.core.auth.team.TeamSyncCapability
import com.dordatro.desktop.core.auth.team.TeamSyncCapabilityEndpoint
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock

/**
 * Activates the coordinator for a workspace only after the server authority
 * and key readiness show that the workspace is current.
 */
class TeamWorkspaceActivationGate(
    private val profiles: GlobalTeamProfileStore,
    private val sessions: TeamControlSession,
    private val capabilities: TeamSyncCapabilityEndpoint,
    private val clock: Clock,
    private val logger: Logger,
) {
    suspend fun activate(
        workspaceId: WorkspaceId,
        binding: TeamSessionBinding,
        keys: TeamKeyReadiness,
    ): TeamActivationResult {
        val profile = profiles.find(workspaceId)
        // Authority is requested only when a profile exists, so a missing profile never triggers a
        // token or capability request.
        val authority = profile?.let { obtainAuthority(binding) }
        // A missing profile takes precedence over a missing authority, which takes precedence over
        // any reason from waitingReason.
        val blockedReason = when {
            profile == null -> TeamActivationResult.Reason.PROFILE_MISSING
            authority == null -> TeamActivationResult.Reason.SERVER_AUTHORITY_UNAVAILABLE
            else -> waitingReason(profile, binding, authority, keys)
        }
        if (blockedReason != null) {
            return TeamActivationResult.Waiting(blockedReason)
        }
        // Passing binding.syncSpaceId here is consistent because waitingReason has already
        // required it to equal the profile's non-null syncSpaceId.
        profiles.activateCoordinator(workspaceId, binding.syncSpaceId)
        logger.info("team_workspace_activated")
        return TeamActivationResult.Activated
    }

    /**
     * Pairs the two credentials so that later checks can compare their claims with each other.
     */
    private class Authority(
        val control: TeamControlToken,
        val sync: TeamSyncCapability,
    )

    /**
     * The capability is issued from the control token, so the token request must come first.
     */
    private suspend fun obtainAuthority(
        binding: TeamSessionBinding,
    ): Authority? =
        try {
            val control = sessions.controlToken(binding)
            val capability = capabilities.issue(control)
            Authority(control, capability)
        } catch (e: TeamSessionException) {
            logger.info("team_workspace_activation_authority_unavailable")
            null
        }

    /**
     * Conditions are tried in order and the first match wins, so a credential that is both expired
     * and out of scope reports SERVER_AUTHORITY_OUT_OF_SCOPE, and a missing key is reported only
     * once the credentials are valid.
     */
    private fun waitingReason(
        profile: TeamPrincipalProfile,
        binding: TeamSessionBinding,
        authority: Authority,
        keys: TeamKeyReadiness,
    ): TeamActivationResult.Reason? = when {
        binding.organizationId != profile.organizationId -> TeamActivationResult.Reason.SERVER_AUTHORITY_OUT_OF_SCOPE
        // A profile with no sync space is always out of scope, even when the binding's syncSpaceId
        // is also null.
        profile.syncSpaceId == null || binding.syncSpaceId != profile.syncSpaceId -> TeamActivationResult.Reason.SERVER_AUTHORITY_OUT_OF_SCOPE
        !controlScopeMatches(profile, authority.control) -> TeamActivationResult.Reason.SERVER_AUTHORITY_OUT_OF_SCOPE
        !syncScopeMatches(authority) -> TeamActivationResult.Reason.SERVER_AUTHORITY_OUT_OF_SCOPE
        !versionsAreCurrent(profile, authority) -> TeamActivationResult.Reason.SERVER_AUTHORITY_OUT_OF_SCOPE
        authority.control.isExpired() -> TeamActivationResult.Reason.SERVER_AUTHORITY_EXPIRED
        authority.sync.isExpired() -> TeamActivationResult.Reason.SERVER_AUTHORITY_EXPIRED
        !keys.memberPrivateKeyInstalled -> TeamActivationResult.Reason.MEMBER_PRIVATE_KEY_MISSING
        // The directory key matters only when the readiness flags say it is required.
        keys.organizationDirectoryKeyRequired && !keys.organizationDirectoryKeyInstalled -> TeamActivationResult.Reason.ORGANIZATION_DIRECTORY_KEY_MISSING
        else -> null
    }

    private fun controlScopeMatches(
        profile: TeamPrincipalProfile,
        authority: TeamControlToken,
    ): Boolean =
        controlIdentityMatches(profile, authority) &&
            controlRoutingMatches(profile, authority)

    private fun controlIdentityMatches(
        profile: TeamPrincipalProfile,
        authority: TeamControlToken,
    ): Boolean =
        authority.claims.organizationId == profile.organizationId &&
            authority.claims.principalId == profile.principalId

    private fun controlRoutingMatches(
        profile: TeamPrincipalProfile,
        authority: TeamControlToken,
    ): Boolean =
        authority.claims.syncSpaceId == profile.syncSpaceId &&
            authority.claims.audience == AUDIENCE_TEAM_CONTROL

    /**
     * The sync capability is checked against the control token rather than the profile; the token
     * was already tied to the profile by controlScopeMatches.
     */
    private fun syncScopeMatches(authority: Authority): Boolean =
        syncIdentityMatches(authority) &&
            syncRoutingMatches(authority)

    private fun syncIdentityMatches(authority: Authority): Boolean =
        authority.sync.claims.principalId == authority.control.claims.principalId &&
            authority.sync.claims.deviceId == authority.control.claims.deviceId

    private fun syncRoutingMatches(authority: Authority): Boolean =
        authority.sync.claims.syncSpaceId == authority.control.claims.syncSpaceId &&
            authority.sync.claims.audience == AUDIENCE_SYNC &&
            authority.sync.claims.family == FAMILY_TEAM_SYNC

    private fun versionsAreCurrent(
        profile: TeamPrincipalProfile,
        authority: Authority,
    ): Boolean =
        serverVersionsMatch(authority) &&
            localVersionsAreCurrent(profile, authority.sync)

    /**
     * Both credentials must carry exactly the same membership and device authorization versions.
     */
    private fun serverVersionsMatch(authority: Authority): Boolean =
        authority.sync.claims.membershipVersion == authority.control.claims.membershipVersion &&
            authority.sync.claims.deviceAuthorizationVersion == authority.control.claims.deviceAuthorizationVersion

    /**
     * The local versions act as a floor: with a profile membershipVersion of 5, a capability
     * version of 6 passes, while 4 fails and yields SERVER_AUTHORITY_OUT_OF_SCOPE.
     */
    private fun localVersionsAreCurrent(
        profile: TeamPrincipalProfile,
        authority: TeamSyncCapability,
    ): Boolean =
        authority.claims.membershipVersion >= profile.membershipVersion &&
            authority.claims.deviceAuthorizationVersion >= profile.deviceAuthorizationVersion

    /**
     * The boundary counts as expired: expiresAtMillis 1000 with clock.millis() at 1000 is already
     * expired.
     */
    private fun TeamControlToken.isExpired(): Boolean = claims.expiresAtMillis <= clock.millis()

    private fun TeamSyncCapability.isExpired(): Boolean = claims.expiresAtMillis <= clock.millis()

    /**
     * Claims must match these values exactly to pass the audience and family checks.
     */
    private companion object {
        const val AUDIENCE_TEAM_CONTROL = "dordatro-team-control-v1"
        const val AUDIENCE_SYNC = "dordatro-sync-v1"
        const val FAMILY_TEAM_SYNC = "team-sync-v1"
    }
}
