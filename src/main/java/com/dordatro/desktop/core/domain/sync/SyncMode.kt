package com.dordatro.desktop.core.domain.sync

// Per-workspace sync mode; unknown stored values fall back to LOCAL_ONLY.
enum class SyncMode {
    LOCAL_ONLY,
    ENABLING,
    ENABLED,
    PAUSED;

    companion object {
        fun fromStorage(value: String?): SyncMode {
            // Renaming a constant makes previously stored values read back as LOCAL_ONLY.
            return values().firstOrNull { it.name == value } ?: LOCAL_ONLY
        }
    }
}
