package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so settings lacking either key still decode.
 */
@Serializable
data class AgentEligibilityConfig(
    /** Lifetime in days of an own-key attestation. */
    val ownKeyAttestationTtlDays: Int = 7,
    val probeMaxOutputTokens: Int = 1024,
)
