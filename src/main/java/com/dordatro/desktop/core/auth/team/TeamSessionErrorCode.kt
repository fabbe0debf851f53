package com.dordatro.desktop.core.auth.team

/**
 * Recovery codes for a team-session attempt; only [PROVIDER_UNAVAILABLE] is retryable.
 */
enum class TeamSessionErrorCode(val retryable: Boolean) {
    /** No live WorkOS bearer on this desktop session. */
    WORKOS_BEARER_UNAVAILABLE(retryable = false),

    /** No device proof could be produced for the challenge. */
    DEVICE_PROOF_UNAVAILABLE(retryable = false),

    /** The device is globally revoked. */
    DEVICE_GLOBALLY_REVOKED(retryable = false),

    /** WorkOS or the service is temporarily unavailable. */
    PROVIDER_UNAVAILABLE(retryable = true),

    /** The challenge was rejected. */
    CHALLENGE_REJECTED(retryable = false),

    /** The exchanged token failed checks. */
    TOKEN_INVALID(retryable = false),

    /** Unclassified service error. */
    UNKNOWN(retryable = false),
}
