package com.dordatro.desktop.core.auth.team

/** The per-device authorization state. */
enum class TeamDeviceAuthorizationState {
    /**
     * Renaming or reordering these changes each constant's name and ordinal.
     */
    PENDING, ALLOWED, BLOCKED, LEFT
}
