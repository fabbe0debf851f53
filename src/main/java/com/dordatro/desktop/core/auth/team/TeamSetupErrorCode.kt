package com.dordatro.desktop.core.auth.team

/**
 * Setup/resume-lane recovery codes; only [PROVIDER_UNAVAILABLE] is retryable.
 */
enum class TeamSetupErrorCode(val retryable: Boolean) {
    /** No live WorkOS bearer on this desktop session. */
    WORKOS_BEARER_UNAVAILABLE(retryable = false),

    /** Device globally revoked. */
    DEVICE_GLOBALLY_REVOKED(retryable = false),

    /** Device key no longer matches. */
    DEVICE_KEY_MISMATCH(retryable = false),

    /** Device is not registered. */
    DEVICE_NOT_REGISTERED(retryable = false),

    /** Device was rejected. */
    DEVICE_REJECTED(retryable = false),

    /** Membership no longer active for the bound organization. */
    MEMBERSHIP_INACTIVE(retryable = false),

    /** The challenge was rejected. */
    CHALLENGE_REJECTED(retryable = false),

    /** Resume arrived with no pending setup. */
    NO_PENDING_SETUP(retryable = false),

    /** Setup state or capability material is invalid. */
    SETUP_STATE_INVALID(retryable = false),

    /** Entitlement blocks setup. */
    SETUP_ENTITLEMENT_BLOCKED(retryable = false),

    /** Another member owns the open setup. */
    SETUP_OWNER_MISMATCH(retryable = false),

    /** A server device row already exists. */
    SETUP_DEVICE_EXISTS(retryable = false),

    /** The bootstrap authorization was already consumed. */
    SETUP_BOOTSTRAP_CONSUMED(retryable = false),

    /** Resume is no longer permitted. */
    SETUP_RESUME_BLOCKED(retryable = false),

    /**
     * The only code built with retryable = true. TeamSetupException.retryable reads this flag, so
     * changing it here changes retry behaviour for every exception carrying this code.
     */
    PROVIDER_UNAVAILABLE(retryable = true),

    /** Response body failed checks. */
    RESPONSE_INVALID(retryable = false),

    /**
     * These codes are non-retryable, like every code except PROVIDER_UNAVAILABLE. The constructor
     * has no default, so any new entry must state its retryable value.
     */
    AUTHZ_VERSION_STALE(retryable = false),
    KEY_WRAP_INVALID(retryable = false),
    KEY_WRAP_MISSING(retryable = false),
    ROLE_FORBIDDEN(retryable = false),
    LAST_BRAIN_MANAGER(retryable = false),
    BRAIN_NOT_FOUND(retryable = false),

    /** Revocation is disabled. */
    REVOCATION_DISABLED(retryable = false),

    /** Unclassified service error. */
    UNKNOWN(retryable = false),
}
