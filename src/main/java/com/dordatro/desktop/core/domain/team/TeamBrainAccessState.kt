/*
 * Lists Brain access states; names shared with TeamBrainLifecycle or TeamBrainKeyState are
 * separate, non-interchangeable constants.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamBrainAccessState {
    PROVIDER_PENDING,
    PENDING_KEY_DELIVERY,
    ACTIVE,
    REVOKING,
    REVOKED,
    RESTRICTED,
}
