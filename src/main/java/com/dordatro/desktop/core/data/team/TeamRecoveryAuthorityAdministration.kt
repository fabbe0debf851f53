/*
 * Implements the team recovery-authority operations for one session binding. Reads, grants and
 * revokes go to the endpoint with a control token that the session provides for that binding.
 * Distribution and current-device wrap installation are handed to the delivery component.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.RecoveryAuthorityAssignment
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityMutationOutcome
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamRecoveryAuthorityEndpoint
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.domain.ids.PrincipalId

class TeamRecoveryAuthorityAdministration(
    private val binding: TeamSessionBinding,
    private val sessions: TeamControlSession,
    private val endpoint: TeamRecoveryAuthorityEndpoint,
    private val delivery: TeamRecoveryAuthorityDelivery,
) : TeamRecoveryAuthorityOperations {
    /**
     * Reads the caller's principal from the control token's claims, so it names whoever the bound
     * session represents.
     */
    override suspend fun currentPrincipalId(): PrincipalId = sessions.controlToken(binding).claims.principalId

    override suspend fun assignment(target: PrincipalId): RecoveryAuthorityAssignment =
        endpoint.assignment(sessions.controlToken(binding), target)

    override suspend fun grant(target: PrincipalId): RecoveryAuthorityMutationOutcome =
        endpoint.grant(sessions.controlToken(binding), target)

    override suspend fun revoke(target: PrincipalId): RecoveryAuthorityMutationOutcome =
        endpoint.revoke(sessions.controlToken(binding), target)

    /**
     * Unlike the endpoint calls, delivery is given only the binding and no control token is
     * obtained here.
     */
    override suspend fun distribute(): Boolean = delivery.distribute(binding)

    override suspend fun installCurrentDeviceWrap() = delivery.installCurrent(binding)
}
