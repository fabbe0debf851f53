@file:JvmName("AiRouteKt")

package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.eligibility.RouteDenial

/**
 * The error that explains why a configuration is unavailable (the reason, not just a state).
 * Reasons without a dedicated error map to [AIError.ProviderNotConfigured].
 */
fun WorkspaceAiConfiguration.Unavailable.refusal(): AIError = when (reason) {
    // Not being signed in is reported as a personal-route denial rather than the generic
    // provider-not-configured error.
    WorkspaceAiConfiguration.Reason.NOT_SIGNED_IN ->
        AIError.PersonalRouteNotEligible(RouteDenial.NOT_SIGNED_IN)
    WorkspaceAiConfiguration.Reason.LOCAL_NOT_READY -> AIError.LocalModelNotReady
    else -> AIError.ProviderNotConfigured
}
