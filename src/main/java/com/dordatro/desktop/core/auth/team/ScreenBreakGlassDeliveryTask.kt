/*
 * Holds one screen break-glass delivery job as an immutable value. It carries the ids for the
 * operation, organization, sync space, brain and authority, the epochs and recovery key version, a
 * set of expected version numbers, the delivery target and the content recovery wrap.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * The generated equals and hashCode compare recoveryKeyId by array reference, so two tasks holding
 * equal key bytes in separate arrays are not equal.
 */
internal data class ScreenBreakGlassDeliveryTask(
    val taskId: String,
    val operationId: String,
    val organizationId: String,
    val syncSpaceId: String,
    val brainId: BrainId,
    val epoch: Long,
    val contentEpoch: Long,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val authorityAssignmentId: String,
    val authorityPrincipalId: PrincipalId,
    val authorityDeviceId: DeviceId,
    val expectedPolicyVersion: Long,
    val expectedOperationVersion: Long,
    val expectedRecoveryStateVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedAccessVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val expectedBrainAuthorizationVersion: Long,
    val target: ScreenBreakGlassDeliveryTarget,
    val contentRecoveryWrap: ScreenBreakGlassContentRecoveryWrap,
)
