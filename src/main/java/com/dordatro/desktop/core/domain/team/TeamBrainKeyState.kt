/*
 * Lists Brain key states, including UNKNOWN, apart from the same-named access states.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamBrainKeyState {
    PENDING_KEY_DELIVERY,
    ACTIVE,
    ROTATION_REQUIRED,
    REKEYING,
    UNKNOWN,
}
