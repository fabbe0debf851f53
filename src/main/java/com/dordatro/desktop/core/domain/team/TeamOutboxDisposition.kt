/*
 * Enumerates outbox dispositions that are stored by constant name.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamOutboxDisposition {
    RETAINED,
    FROZEN,
    SYNC_FIRST,
    DISCARDED_FOR_LEAVE,
    REJECTED_REMOVED,
    DESTROYED;

    companion object {
        /**
         * Matches names exactly and case-sensitively, so null or unknown text returns null.
         */
        fun fromStorage(value: String?): TeamOutboxDisposition? =
            entries.firstOrNull { it.name == value }
    }
}
