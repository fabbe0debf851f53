/*
 * Wraps the view model's removable check as a plain function value, fit for toRow.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamMember

internal class TeamMemberRemovableRef(private val receiver: TeamMembersViewModel) : (TeamMember) -> Boolean {
    override fun invoke(member: TeamMember): Boolean = receiver.removable(member)
}
