/*
 * Lets a send through only when the team policy allows it, and keeps the last fetched policy
 * across calls. admit() uses the cached policy or fetches one, and fetches once more when the
 * cached one refuses. invalidate() clears the cache so the next admit() fetches.
 */
package com.dordatro.desktop.core.ai.team

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.dordatro.DordatroAiRefusal
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding

/**
 * Pre-flight gate: refuses before send when the team policy is disabled
 * or requires redaction that is not available.
 */
class TeamAiPolicyGate(
    private val controlSession: TeamControlSession,
    private val binding: TeamSessionBinding,
    private val policyEndpoint: TeamAiGatewayEndpoint,
    private val redactionAvailable: Boolean,
) {
    /**
     * Volatile, so a policy cached by one caller is seen by others. Null means the next admit()
     * must fetch.
     */
    @Volatile private var cachedPolicy: TeamAiPolicy? = null

    suspend fun admit(): TeamAiPolicy {
        val cached = cachedPolicy
        val policy = cached ?: fetchPolicy()
        // A cached policy that refuses is refreshed once before refusing.
        val active = if (cached != null && localRefusal(policy) != null) fetchPolicy() else policy
        localRefusal(active)?.let { throw DordatroAiRefusal(it) }
        return active
    }

    /** Clears the cached policy; the next admit() refetches. */
    fun invalidate(): Boolean {
        cachedPolicy = null
        return true
    }

    private suspend fun fetchPolicy(): TeamAiPolicy {
        val token = controlSession.controlToken(binding)
        // Each fetched policy is cached, even one that refuses. If the token or endpoint call
        // throws, the cache stays as it was.
        return policyEndpoint.policy(token).also { cachedPolicy = it }
    }

    /**
     * Null means admit. ALLOWED always passes, and REDACTION_REQUIRED passes only when redaction
     * is available.
     */
    private fun localRefusal(policy: TeamAiPolicy): AIError? = when {
        policy.mode == TeamAiPolicyMode.DISABLED -> AIError.TeamPolicyDisabled
        policy.mode == TeamAiPolicyMode.REDACTION_REQUIRED && !redactionAvailable ->
            AIError.TeamRedactionUnavailable
        else -> null
    }
}
