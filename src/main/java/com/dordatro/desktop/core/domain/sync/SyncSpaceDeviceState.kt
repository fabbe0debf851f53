package com.dordatro.desktop.core.domain.sync

// Authorization state of this device in one sync-space.
enum class SyncSpaceDeviceState {
    PENDING,
    ALLOWED,
    BLOCKED,
    LEFT,
    ;

    companion object {
        /**
         * Null or unknown stored names read as PENDING, which does not allow network access.
         */
        fun fromStorage(value: String?): SyncSpaceDeviceState = entries.firstOrNull { it.name == value } ?: PENDING

        val SyncSpaceDeviceState.allowsNetwork: Boolean get() = this == ALLOWED
    }
}
