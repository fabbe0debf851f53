/*
 * Holds the data for one acknowledgement task on a screen recovery package: the organization, sync
 * space and brain it concerns, the recovery key version and id, and the authority assignment,
 * principal and device.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * The five expected version fields are only carried here; nothing in this type compares them
 * against current values.
 */
data class ScreenRecoveryPackageAckTask(
    val taskId: String,
    val organizationId: String,
    val syncSpaceId: String,
    val brainId: BrainId,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val authorityAssignmentId: String,
    val authorityPrincipalId: PrincipalId,
    val authorityDeviceId: DeviceId,
    val expectedPolicyVersion: Long,
    val expectedRecoveryStateVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedAccessVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
)
