/*
 * Supplies sync code with a team control token and a short-lived sync capability, both checked
 * against the configured binding. capability() returns a cached capability while it is outside the
 * expiry skew; otherwise it takes the mutex, checks again, gets a control token, asks the endpoint
 * to issue a capability and confirms its claims match the token before caching it. Any scope
 * mismatch clears the cached capability and invalidates the control session, then throws. Team
 * session failures are rethrown as SyncException with a mapped code.
 */
package com.dordatro.desktop.core.network.sync

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSessionErrorCode
import com.dordatro.desktop.core.auth.team.TeamSessionException
import com.dordatro.desktop.core.auth.team.TeamSyncCapability
import com.dordatro.desktop.core.auth.team.TeamSyncCapabilityEndpoint
import com.dordatro.desktop.core.auth.team.requireBinding
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import java.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TeamSyncSessionProvider(
    private val binding: TeamSessionBinding,
    private val controlSession: TeamControlSession,
    private val capabilityEndpoint: TeamSyncCapabilityEndpoint,
    private val clock: Clock,
) : SyncSessionProvider {
    /**
     * Serialises issuance so concurrent callers that miss the cache make one endpoint call between
     * them; the volatile cache lets the lock-free fast path see the latest write.
     */
    private val capabilityMutex = Mutex()
    @Volatile private var cachedCapability: TeamSyncCapability? = null

    override suspend fun accessToken(): String = controlToken().token

    override suspend fun capability(): String {
        freshCapability()?.let { return it.token }
        return capabilityMutex.withLock {
            // Another caller may have issued a capability while this one waited for the lock.
            freshCapability()?.let { return@withLock it.token }
            // A control token is fetched for each issuance so the new capability can be compared
            // with that token's claims.
            val control = controlToken()
            val issued = mapFailures { capabilityEndpoint.issue(control) }
            requireCapabilityBinding(control, issued)
            cachedCapability = issued
            issued.token
        }
    }

    /**
     * Clears both caches, so the next call issues new credentials.
     */
    override fun invalidate() {
        cachedCapability = null
        controlSession.invalidate()
    }

    private suspend fun controlToken(): TeamControlToken {
        val issued = mapFailures { controlSession.controlToken(binding).requireBinding(binding) }
        // Besides requireBinding, the organization and sync space claims must equal the binding's
        // exact values.
        if (issued.claims.organizationId != binding.organizationId ||
            issued.claims.syncSpaceId != binding.syncSpaceId
        ) {
            invalidate()
            throw SyncException(SyncErrorCode.TOKEN_INVALID, "Team control token scope mismatch")
        }
        return issued
    }

    // A cached capability counts as stale once it is within the skew window of its expiry.
    private fun freshCapability(): TeamSyncCapability? =
        cachedCapability?.takeIf { clock.millis() < it.claims.expiresAtMillis - EXPIRY_SKEW_MILLIS }

    private fun requireCapabilityBinding(control: TeamControlToken, capability: TeamSyncCapability) {
        val c = capability.claims
        // All five claims must match, so a capability issued for another device, principal or
        // membership or authorization version is never cached.
        if (c.syncSpaceId == binding.syncSpaceId && c.principalId == control.claims.principalId &&
            c.deviceId == control.claims.deviceId &&
            c.membershipVersion == control.claims.membershipVersion &&
            c.deviceAuthorizationVersion == control.claims.deviceAuthorizationVersion
        ) return
        invalidate()
        throw SyncException(SyncErrorCode.SYNC_CAPABILITY_INVALID, "Team capability scope mismatch")
    }

    /**
     * Only TeamSessionException is converted; any other exception passes through unchanged.
     */
    private suspend fun <T> mapFailures(block: suspend () -> T): T = try {
        block()
    } catch (failure: TeamSessionException) {
        throw SyncException(toSyncCode(failure.code), "Team session unavailable", failure)
    }

    /**
     * Exhaustive with no else branch, so a new error code must be mapped here before this
     * compiles.
     */
    private fun toSyncCode(code: TeamSessionErrorCode): SyncErrorCode = when (code) {
        TeamSessionErrorCode.PROVIDER_UNAVAILABLE -> SyncErrorCode.NETWORK_UNAVAILABLE
        TeamSessionErrorCode.WORKOS_BEARER_UNAVAILABLE -> SyncErrorCode.TOKEN_EXPIRED
        TeamSessionErrorCode.DEVICE_PROOF_UNAVAILABLE -> SyncErrorCode.DEVICE_NOT_APPROVED
        TeamSessionErrorCode.DEVICE_GLOBALLY_REVOKED -> SyncErrorCode.DEVICE_REVOKED
        TeamSessionErrorCode.CHALLENGE_REJECTED,
        TeamSessionErrorCode.TOKEN_INVALID,
        TeamSessionErrorCode.UNKNOWN,
        -> SyncErrorCode.TOKEN_INVALID
    }

    private companion object {
        /**
         * With expiry at 100_000 ms, the cached capability is reused only while clock.millis() is
         * below 70_000.
         */
        const val EXPIRY_SKEW_MILLIS = 30_000L
    }
}
