/*
 * Lists the failure categories that TeamAdminException carries in its code, so callers can branch
 * on why a call failed.
 */
package com.dordatro.desktop.core.data.team

internal enum class TeamAdminErrorCode {
    ROLE_FORBIDDEN, AUTH_REJECTED, PROVIDER_UNAVAILABLE, RESPONSE_INVALID,
    SEAT_CAPACITY_EXHAUSTED, INVITATION_DUPLICATE, COMMERCIAL_READ_ONLY, REQUEST_INVALID, NOT_FOUND,
    AUTHZ_VERSION_STALE, REVOCATION_DISABLED, LAST_BRAIN_MANAGER, BRAIN_NOT_FOUND, UNKNOWN
}
