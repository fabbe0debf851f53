/*
 * Turns the membership discovery response into a result for the owner-setup flow. It obtains a
 * bearer token, lists memberships, keeps owner entries whose organization is not ready, and splits
 * them by provisioningFailed into failed and resumable lists. Token and setup errors are mapped to
 * SignedOut or Unavailable results instead of being thrown, so callers branch on the returned
 * OwnerSetupDiscovery.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamMembershipDiscoveryEndpoint
import com.dordatro.desktop.core.auth.team.TeamMembershipSummary
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.logging.Logger

/**
 * Discovers workspaces owned by the signed-in user whose organization is not yet ready, split into
 * resumable and failed setups.
 */
class TeamOwnerSetupDiscovery internal constructor(
    private val identitySession: IdentitySessionProvider,
    private val discovery: TeamMembershipDiscoveryEndpoint,
    private val logger: Logger,
) {
    suspend fun discover(): OwnerSetupDiscovery {
        // A null token and a non-retryable AuthException both end as SignedOut; only a retryable
        // AuthException gives Unavailable(retryable = true).
        val bearer = try {
            identitySession.accessToken()
        } catch (exception: AuthException) {
            return if (exception.retryable) {
                OwnerSetupDiscovery.Unavailable(retryable = true)
            } else {
                OwnerSetupDiscovery.SignedOut
            }
        } ?: return OwnerSetupDiscovery.SignedOut
        return try {
            val found = discovery.memberships(bearer)
            val pending = found.memberships
                .filter { membership -> membership.role == TeamRole.OWNER && !membership.organizationReady }
                .map { membership -> membership.toPendingOwnerSetup() }
            // partition puts entries whose provisioningFailed is true in the first list, so failed
            // setups never appear among the resumable ones.
            val (failed, resumable) = pending.partition(PendingOwnerSetup::provisioningFailed)
            logger.info(
                "team_owner_setup_discovered",
                "pending" to resumable.size,
                "failed" to failed.size,
            )
            // Nothing also covers the case where memberships exist but none is an unready owner
            // entry; both branches keep the provider environment.
            if (resumable.isEmpty() && failed.isEmpty()) {
                OwnerSetupDiscovery.Nothing(found.providerEnvironment)
            } else {
                OwnerSetupDiscovery.Found(found.providerEnvironment, resumable, failed)
            }
        } catch (exception: TeamSetupException) {
            // Only TeamSetupException is caught here; any other exception from memberships
            // propagates to the caller.
            when (exception.code) {
                TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE -> OwnerSetupDiscovery.SignedOut
                TeamSetupErrorCode.PROVIDER_UNAVAILABLE -> OwnerSetupDiscovery.Unavailable(retryable = true)
                else -> {
                    logger.warn("team_owner_setup_discovery_failed", "code" to exception.code.name)
                    OwnerSetupDiscovery.Unavailable(retryable = false)
                }
            }
        }
    }

    /**
     * The comparison is exact and case-sensitive, so any other string, including an empty one or
     * "ready", counts as not ready.
     */
    private val TeamMembershipSummary.organizationReady: Boolean
        get() = organizationState == "READY"

    private fun TeamMembershipSummary.toPendingOwnerSetup(): PendingOwnerSetup =
        PendingOwnerSetup(
            organizationId = organizationId,
            providerOrganizationRef = providerOrganizationRef,
            syncSpaceId = syncSpaceId,
            displayName = displayName,
            organizationState = organizationState,
        )
}
