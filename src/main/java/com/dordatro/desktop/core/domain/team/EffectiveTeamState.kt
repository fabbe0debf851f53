/*
 * Team state read back from storage; fromStorage matches the exact enum name, and null or any
 * unrecognised value becomes REMOVED.
 */
package com.dordatro.desktop.core.domain.team

enum class EffectiveTeamState {
    JOINING,
    PENDING,
    EFFECTIVE,
    REMOVED;

    companion object {
        fun fromStorage(value: String?): EffectiveTeamState =
            entries.firstOrNull { it.name == value } ?: REMOVED
    }
}
