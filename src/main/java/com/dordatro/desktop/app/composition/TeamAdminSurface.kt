/*
 * Holds the team-administration services for one session binding, each fixed at construction. Its
 * internal constructor means only code in the same module can create it.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.team.DefaultTeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamBrainAdministration
import com.dordatro.desktop.core.data.team.TeamDeviceAdministration
import com.dordatro.desktop.core.data.team.TeamInvitationsRepository
import com.dordatro.desktop.core.data.team.TeamMembersRepository
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityAdministration
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityManager

/**
 * Unlike TeamAdminContext, recoveryAdministration here is a non-null
 * TeamRecoveryAuthorityAdministration. controlSession is typed as DefaultTeamControlSession and is
 * internal, so code outside the module cannot reach it.
 */
class TeamAdminSurface internal constructor(
    val binding: TeamSessionBinding,
    val adminEndpoint: TeamAdminEndpoint,
    val membersRepository: TeamMembersRepository,
    val invitationsRepository: TeamInvitationsRepository,
    val deviceAdministration: TeamDeviceAdministration,
    val brainAdministration: TeamBrainAdministration,
    val recoveryManager: TeamRecoveryAuthorityManager,
    val recoveryAdministration: TeamRecoveryAuthorityAdministration,
    internal val controlSession: DefaultTeamControlSession,
)
