/*
 * Lists team purge phases, which are stored and restored by constant name.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamPurgePhase {
    NONE,
    REQUESTED,
    CLOSED,
    WORKSPACE_KEY_DELETED,
    DATABASE_DELETED,
    WORKSPACE_FILES_DELETED,
    COMPLETE;

    companion object {
        /**
         * Null or unrecognized text returns null, not NONE.
         */
        fun fromStorage(value: String?): TeamPurgePhase? =
            entries.firstOrNull { it.name == value }
    }
}
