/*
 * Declares suspend calls that manage recovery authority under a team control token: read, grant or
 * revoke a target principal's assignment, fetch a pending delivery task, commit signed per-device
 * wraps for it, and read the current device wrap.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.PrincipalId

interface TeamRecoveryAuthorityEndpoint {
    suspend fun assignment(
        controlToken: TeamControlToken,
        targetPrincipalId: PrincipalId
    ): RecoveryAuthorityAssignment

    suspend fun grant(
        controlToken: TeamControlToken,
        targetPrincipalId: PrincipalId
    ): RecoveryAuthorityMutationOutcome

    suspend fun revoke(
        controlToken: TeamControlToken,
        targetPrincipalId: PrincipalId
    ): RecoveryAuthorityMutationOutcome

    /**
     * Returns null when no delivery task is pending.
     */
    suspend fun pendingTask(
        controlToken: TeamControlToken
    ): RecoveryAuthorityDeliveryTask?

    suspend fun commit(
        controlToken: TeamControlToken,
        task: RecoveryAuthorityDeliveryTask,
        wraps: List<RecoveryAuthorityDeviceWrap>,
        signature: ByteArray
    )

    suspend fun currentWrap(
        controlToken: TeamControlToken
    ): CurrentRecoveryAuthorityDeviceWrap
}
