/*
 * Lists the Team join failure codes, each fixed as retryable or not; only PROVIDER_UNAVAILABLE is
 * retryable.
 */
package com.dordatro.desktop.core.data.team

enum class TeamJoinErrorCode(val retryable: Boolean) {
    MEMBERSHIP_NOT_ACTIVE(false),
    ORGANIZATION_NOT_READY(false),
    SIGNED_OUT(false),
    DEVICE_GLOBALLY_REVOKED(false),
    PROVIDER_UNAVAILABLE(true),
    RESPONSE_INVALID(false),
    UNKNOWN(false),
}
