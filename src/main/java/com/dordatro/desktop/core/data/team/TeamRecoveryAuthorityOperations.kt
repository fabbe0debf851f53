/*
 * Declares the suspending calls for team recovery authority: reading the current principal,
 * reading, granting or revoking a target's assignment, distributing, and installing the current
 * device's wrap.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.RecoveryAuthorityAssignment
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityMutationOutcome
import com.dordatro.desktop.core.domain.ids.PrincipalId

interface TeamRecoveryAuthorityOperations {
    suspend fun currentPrincipalId(): PrincipalId
    suspend fun assignment(target: PrincipalId): RecoveryAuthorityAssignment
    suspend fun grant(target: PrincipalId): RecoveryAuthorityMutationOutcome
    suspend fun revoke(target: PrincipalId): RecoveryAuthorityMutationOutcome
    suspend fun distribute(): Boolean
    suspend fun installCurrentDeviceWrap()
}
