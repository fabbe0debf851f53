package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.ai.team.TeamAiPolicy
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException

/** An [EgressPolicy] that sources its redaction mode from the team policy,
 * cached for [cacheFor]. Fails closed: any fetch failure counts as
 * `REDACTION_REQUIRED`, so a policy-fetch outage can never expose raw
 * identifiers. */
class TeamEgressPolicy(
    private val fetchPolicy: suspend () -> TeamAiPolicy,
    private val clock: Clock,
    cacheFor: Duration = Duration.ofSeconds(DEFAULT_CACHE_SECONDS),
) : EgressPolicy {

    private val cacheFor: Duration = cacheFor

    @Volatile
    private var cached: Pair<Instant, TeamAiPolicy>? = null

    override suspend fun redactionRequired(): Boolean {
        val now = clock.instant()
        // An entry exactly cacheFor old is already stale; with the 60-second default, one fetched
        // at 0s is reused up to 59.999s.
        val fresh = cached?.takeIf { (at, _) -> Duration.between(at, now) < cacheFor }?.second
        val policy = if (fresh != null) {
            fresh
        } else {
            try {
                fetchPolicy().also { cached = now to it }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // Nothing is cached on failure, so the next call retries the fetch.
                return true // FAIL CLOSED
            }
        }
        return policy.mode == TeamAiPolicyMode.REDACTION_REQUIRED
    }

    private companion object {
        const val DEFAULT_CACHE_SECONDS = 60L
    }
}
