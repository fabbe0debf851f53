/*
 * Cleanup states with two parsers. fromWire falls back to UNKNOWN for null or unknown names, while
 * fromStorage returns null, so storage callers can tell a missing value apart.
 */
package com.dordatro.desktop.core.domain.team

enum class ProviderCleanupStatus {
    UNKNOWN,
    NOT_REQUIRED,
    PENDING,
    RETRYING,
    COMPLETE,
    FAILED;

    companion object {
        fun fromWire(value: String?): ProviderCleanupStatus =
            entries.firstOrNull { it.name == value } ?: UNKNOWN

        fun fromStorage(value: String?): ProviderCleanupStatus? =
            entries.firstOrNull { it.name == value }
    }
}
