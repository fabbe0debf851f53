/*
 * Classifies account failures and records, per category, whether retrying may succeed. Only
 * NETWORK_UNAVAILABLE and SERVER_UNAVAILABLE are retryable. fromWire maps backend error strings
 * onto these categories. It folds several token errors into NOT_SIGNED_IN, session-challenge and
 * signature errors into PROOF_REJECTED, and rate limiting into SERVER_UNAVAILABLE. Any other
 * string, null included, becomes UNKNOWN.
 */
package com.dordatro.desktop.core.billing

/**
 * Categories of account failures. [fromWire] maps backend error codes onto them;
 * unrecognised codes become [UNKNOWN].
 */
enum class AccountErrorCode(
    val retryable: Boolean,
) {
    NOT_SIGNED_IN(retryable = false),
    /**
     * fromWire never maps a wire code to this category.
     */
    NETWORK_UNAVAILABLE(retryable = true),
    /**
     * RATE_LIMITED also lands here, so throttled requests count as retryable.
     */
    SERVER_UNAVAILABLE(retryable = true),
    ACCOUNT_STATE_INVALID(retryable = false),
    ACCOUNT_DEVICE_CONFLICT(retryable = false),
    DEVICE_LIMIT_REACHED(retryable = false),
    DEVICE_REVOKED(retryable = false),
    DEVICE_NOT_REPLACEABLE(retryable = false),
    DEVICE_SWITCH_LIMIT_REACHED(retryable = false),
    PLAN_UPGRADE_REQUIRED(retryable = false),
    PLAN_NOT_AVAILABLE(retryable = false),
    PURCHASE_PENDING(retryable = false),
    ALREADY_SUBSCRIBED(retryable = false),
    TRIAL_NOT_ELIGIBLE(retryable = false),
    TRIAL_UNAVAILABLE(retryable = false),
    /**
     * Reached from wire code DEVICE_NOT_APPROVED; the string "DEVICE_NOT_REGISTERED" itself is not
     * matched and gives UNKNOWN.
     */
    DEVICE_NOT_REGISTERED(retryable = false),
    NOT_FOUND(retryable = false),
    PROOF_REJECTED(retryable = false),
    /**
     * Like NETWORK_UNAVAILABLE, no wire code maps here.
     */
    RESPONSE_INVALID(retryable = false),
    UNKNOWN(retryable = false),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive. For example, "token_expired" or " TOKEN_EXPIRED"
         * falls through to UNKNOWN, which is not retryable.
         */
        fun fromWire(code: String?): AccountErrorCode =
            when (code) {
                "TOKEN_EXPIRED",
                "TOKEN_INVALID",
                "TOKEN_AUDIENCE_INVALID",
                -> NOT_SIGNED_IN
                "SESSION_CHALLENGE_EXPIRED",
                "SESSION_CHALLENGE_USED",
                "DEVICE_KEY_MISMATCH",
                "SESSION_SIGNATURE_INVALID",
                "SESSION_CHALLENGE_INVALID",
                -> PROOF_REJECTED
                "ACCOUNT_STATE_INVALID" -> ACCOUNT_STATE_INVALID
                "ACCOUNT_DEVICE_CONFLICT" -> ACCOUNT_DEVICE_CONFLICT
                "DEVICE_LIMIT_REACHED" -> DEVICE_LIMIT_REACHED
                "DEVICE_REVOKED" -> DEVICE_REVOKED
                "DEVICE_NOT_REPLACEABLE" -> DEVICE_NOT_REPLACEABLE
                "DEVICE_SWITCH_LIMIT_REACHED" -> DEVICE_SWITCH_LIMIT_REACHED
                "PLAN_UPGRADE_REQUIRED" -> PLAN_UPGRADE_REQUIRED
                "PLAN_NOT_AVAILABLE" -> PLAN_NOT_AVAILABLE
                "PURCHASE_PENDING" -> PURCHASE_PENDING
                "ALREADY_SUBSCRIBED" -> ALREADY_SUBSCRIBED
                "TRIAL_NOT_ELIGIBLE" -> TRIAL_NOT_ELIGIBLE
                "TRIAL_UNAVAILABLE" -> TRIAL_UNAVAILABLE
                "DEVICE_NOT_APPROVED" -> DEVICE_NOT_REGISTERED
                "NOT_FOUND" -> NOT_FOUND
                "SERVER_UNAVAILABLE",
                "RATE_LIMITED",
                -> SERVER_UNAVAILABLE
                else -> UNKNOWN
            }
    }
}
