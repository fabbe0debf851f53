package com.dordatro.desktop.core.ai

/**
 * Map a failure to the provider problem an operator should know about.
 * Null for failures with no mapped problem.
 */
fun AIError.providerProblem(): ProviderProblem? = when (this) {
    is AIError.ProviderRejectedRequest -> when (httpStatus) {
        // Only 402 and 413 map to a problem; other rejected statuses give null.
        HTTP_PAYMENT_REQUIRED -> ProviderProblem.OUT_OF_CREDIT
        HTTP_PAYLOAD_TOO_LARGE -> ProviderProblem.TOO_LARGE_FOR_PLAN
        else -> null
    }
    is AIError.RateLimited -> ProviderProblem.RATE_LIMITED
    AIError.AuthenticationFailed -> ProviderProblem.KEY_REFUSED
    else -> null
}

/**
 * Map a failure to the pipeline stage that produced it.
 */
fun AIError.failureStage(): String = when {
    // Branches are tried in order: equality matches errors without data, is-checks match those
    // carrying fields, and anything unmatched falls back to request.
    this == AIError.Timeout -> "timeout"
    this == AIError.NetworkUnavailable || this == AIError.TeamGatewayUnavailable -> "network"
    this == AIError.InvalidResponse || this == AIError.MalformedToolCall -> "parse"
    this == AIError.StreamInterrupted || this == AIError.LocalEngineFailed -> "stream"
    this == AIError.AuthenticationFailed || this == AIError.DeviceNotAllowed -> "auth"
    this is AIError.RateLimited || this is AIError.RunLimitReached || this is AIError.TrialDayLimit ||
        this == AIError.NotEntitled || this == AIError.TrialUnavailable || this == AIError.UsageOverrun -> "quota"
    // A 402 counts as quota, in line with OUT_OF_CREDIT above.
    this is AIError.ProviderRejectedRequest -> if (httpStatus == HTTP_PAYMENT_REQUIRED) "quota" else "request"
    this is AIError.UnknownProviderFailure -> "unknown"
    else -> "request"
}

/** HTTP 402 Payment Required. */
private const val HTTP_PAYMENT_REQUIRED = 402

/** HTTP 413 Payload Too Large. */
private const val HTTP_PAYLOAD_TOO_LARGE = 413
