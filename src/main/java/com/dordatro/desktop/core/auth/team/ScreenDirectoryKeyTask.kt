/*
 * Describes one screen-directory key task: its organization, sync space and brain scope, epoch,
 * recovery key, the authorizing principal and device, six expected version numbers, delivery
 * targets and an optional previous entry.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * Because recoveryKeyId is a ByteArray, the generated equals and hashCode compare it by reference,
 * so two tasks holding equal key-id bytes in separate arrays are not equal.
 */
data class ScreenDirectoryKeyTask(
    val taskId: String,
    val organizationId: String,
    val syncSpaceId: String,
    val brainId: BrainId,
    val epoch: Long,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val authorityPrincipalId: PrincipalId,
    val authorityDeviceId: DeviceId,
    val authorityAssignmentId: String,
    val expectedScopeVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedPolicyVersion: Long,
    val expectedRecoveryStateVersion: Long,
    val expectedAccessVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val targets: List<ScreenKeyDeliveryTarget>,
    val previousEntry: EncryptedScreenDirectoryEntry? = null
)
