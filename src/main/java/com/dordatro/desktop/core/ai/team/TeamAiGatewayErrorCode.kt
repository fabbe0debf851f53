/*
 * Lists team AI gateway failure codes, each marked with whether the failure is retryable.
 */
package com.dordatro.desktop.core.ai.team

enum class TeamAiGatewayErrorCode(val retryable: Boolean) {
    POLICY_DISABLED(false),
    POLICY_VERSION_STALE(false),
    POLICY_CONFLICT(false),
    REDACTION_METADATA_REQUIRED(false),
    REDACTION_METADATA_INVALID(false),
    RESIDUAL_CHECK_FAILED(false),
    ROLE_FORBIDDEN(false),
    AUTHZ_VERSION_STALE(false),
    AUTH_REJECTED(false),
    /**
     * This is the only retryable code; every other code, UNKNOWN included, is non-retryable.
     */
    PROVIDER_UNAVAILABLE(true),
    RESPONSE_INVALID(false),
    UNKNOWN(false),
}
