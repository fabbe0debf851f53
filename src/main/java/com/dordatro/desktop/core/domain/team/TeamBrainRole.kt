/*
 * The three roles used for desired and effective roles in access entries and mutations.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamBrainRole {
    MANAGER,
    CONTRIBUTOR,
    READER,
}
