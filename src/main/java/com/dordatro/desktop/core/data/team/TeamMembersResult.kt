/*
 * Separates a roster that was read, even an empty one, from one that could not be read.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot

/** The outcome of one roster read: the snapshot, or unavailable when it could not be read. */
sealed interface TeamMembersResult {
    data class Success(val snapshot: TeamMembersSnapshot) : TeamMembersResult

    data object Unavailable : TeamMembersResult
}
