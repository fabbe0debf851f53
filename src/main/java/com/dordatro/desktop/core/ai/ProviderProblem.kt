package com.dordatro.desktop.core.ai

/**
 * A problem reported by the AI provider.
 */
enum class ProviderProblem {
    /** The account has no credit left. */
    OUT_OF_CREDIT,

    /** The request is too large for the account's plan. */
    TOO_LARGE_FOR_PLAN,

    /** Over the provider's rate limit. */
    RATE_LIMITED,

    /** The provider refused the key. */
    KEY_REFUSED,
}
