/*
 * Bundles the session, endpoints, repositories, administration services and recovery files that
 * team-administration code needs into one holder that has no behavior of its own. Callers read its
 * properties directly, and the function-typed properties are invoked on demand rather than stored
 * as values.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.ai.team.TeamAiGatewayEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamBrainAdministration
import com.dordatro.desktop.core.data.team.TeamDeviceAdministration
import com.dordatro.desktop.core.data.team.TeamInvitationsRepository
import com.dordatro.desktop.core.data.team.TeamMembersRepository
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityManager
import com.dordatro.desktop.core.data.team.TeamRecoveryAuthorityOperations
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.core.platform.TeamRecoveryPackageFiles

/**
 * recoveryAdministration and aiEndpoint may be null, so consumers must handle their absence.
 * aiEndpoint defaults to null and reconcileBrains to a no-op, so both can be left out.
 * lifecycleRecord and clockMillis run again on each call, so they give the current record and time
 * rather than one fixed snapshot.
 */
class TeamAdminContext(
    val binding: TeamSessionBinding,
    val controlSession: TeamControlSession,
    val adminEndpoint: TeamAdminEndpoint,
    val membersRepository: TeamMembersRepository,
    val invitationsRepository: TeamInvitationsRepository,
    val deviceAdministration: TeamDeviceAdministration,
    val brainAdministration: TeamBrainAdministration,
    val recoveryManager: TeamRecoveryAuthorityManager,
    val recoveryAdministration: TeamRecoveryAuthorityOperations?,
    val aiGateway: TeamAiGatewayEndpoint,
    val aiEndpoint: DordatroAiEndpoint? = null,
    val recoveryFiles: TeamRecoveryPackageFiles,
    val lifecycleRecord: () -> TeamWorkspaceLifecycleRecord,
    val clockMillis: () -> Long,
    val reconcileBrains: suspend () -> Unit = {},
)
