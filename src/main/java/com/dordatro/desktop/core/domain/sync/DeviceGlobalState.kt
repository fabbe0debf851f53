package com.dordatro.desktop.core.domain.sync

/**
 * The identity-global state of this device: whether the owner has revoked it. Independent of the local
 * [DeviceState]. Stored by name.
 */
enum class DeviceGlobalState {
    /**
     * Names are stored, so renaming a constant makes existing stored values read as
     * REVOKED_BY_OWNER.
     */
    ACTIVE,
    REVOKED_BY_OWNER;

    companion object {
        /** Reads a stored name; an unknown or absent value is treated as REVOKED_BY_OWNER. */
        fun fromStorage(value: String?): DeviceGlobalState =
            entries.find { it.name == value } ?: REVOKED_BY_OWNER
    }
}
