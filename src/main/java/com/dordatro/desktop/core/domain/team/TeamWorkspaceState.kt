package com.dordatro.desktop.core.domain.team

/**
 * Storage matches exact constant names, so renaming one maps existing stored values to SUSPENDED.
 */
enum class TeamWorkspaceState {
    JOINING,
    ACTIVE,
    PAUSED_TEMPORARILY,
    SUSPENDED,
    DEVICE_BLOCKED,
    ACCESS_REVOKED,
    LEAVING,
    BILLING_SUSPENDED;

    companion object {
        // Unknown or missing stored values fall back to SUSPENDED.
        fun fromStorage(value: String?): TeamWorkspaceState =
            entries.firstOrNull { it.name == value } ?: SUSPENDED
    }
}
