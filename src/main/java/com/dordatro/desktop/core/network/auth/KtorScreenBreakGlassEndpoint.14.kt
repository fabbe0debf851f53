package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    // Break-glass task payload; every field is required when decoding.
    @Serializable
    private class TaskDto(
        private val taskId: String,
        private val operationId: String,
        private val organizationId: String,
        private val syncSpaceId: String,
        private val brainId: String,
        private val mode: String,
        private val recoveryDomain: String,
        private val epoch: Long,
        private val contentEpoch: Long,
        private val recoveryKeyVersion: Long,
        private val recoveryKeyId: String,
        private val authorityAssignmentId: String,
        private val authorityPrincipalId: String,
        private val authorityDeviceId: String,
        private val expectedPolicyVersion: Long,
        private val expectedOperationVersion: Long,
        private val expectedRecoveryStateVersion: Long,
        private val expectedMembershipVersion: Long,
        private val expectedAccessVersion: Long,
        private val expectedDeviceAuthorizationVersion: Long,
        private val expectedBrainAuthorizationVersion: Long,
        private val freshKeyRequired: Boolean,
        private val target: TargetDto,
        private val contentRecoveryWrap: ContentRecoveryWrapDto
    )

}
