/*
 * The outcome of a member removal is either Removed, with a membership version, or Refused, with a
 * reason and brain ids that default to empty.
 */
package com.dordatro.desktop.core.data.team

sealed interface TeamMemberRemoval {
    data class Removed(val membershipVersion: Long) : TeamMemberRemoval
    data class Refused(
        val reason: TeamMemberRemovalRefusal,
        val brainIds: List<String> = emptyList(),
    ) : TeamMemberRemoval
}
