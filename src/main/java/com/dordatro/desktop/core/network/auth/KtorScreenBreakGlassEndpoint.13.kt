package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

internal class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    /**
     * No property has a default, so kotlinx.serialization treats every field as required. A
     * payload missing any key, including target or contentRecoveryWrap, fails to decode instead of
     * producing a partial task.
     */
    @Serializable
    private data class TaskDto(
        val taskId: String, val operationId: String, val organizationId: String,
        val syncSpaceId: String, val brainId: String, val mode: String,
        val recoveryDomain: String, val epoch: Long, val contentEpoch: Long,
        val recoveryKeyVersion: Long, val recoveryKeyId: String,
        val authorityAssignmentId: String, val authorityPrincipalId: String, val authorityDeviceId: String,
        val expectedPolicyVersion: Long, val expectedOperationVersion: Long, val expectedRecoveryStateVersion: Long, val expectedMembershipVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long, val expectedBrainAuthorizationVersion: Long,
        val freshKeyRequired: Boolean, val target: TargetDto, val contentRecoveryWrap: ContentRecoveryWrapDto,
    )
}
