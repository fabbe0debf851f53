/*
 * Describes one recovery-key delivery: the organization, sync space and brain, the epoch and key
 * version, the authority principal, device and assignment, expected version numbers from scope
 * through recovery state, and the targets to receive the key. Its hash is written by hand so that
 * the key id bytes count by their content.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId

data class ScreenRecoveryDeliveryTask(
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
    val expectedAccessVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val expectedRecoveryStateVersion: Long,
    val targets: List<ScreenKeyDeliveryTarget>,
) {
    /**
     * Combines the fields in declaration order as result = 31 * result + next hash; Int arithmetic
     * wraps silently on overflow.
     */
    override fun hashCode(): Int {
        var result = taskId.hashCode()
        result = 31 * result + organizationId.hashCode()
        result = 31 * result + syncSpaceId.hashCode()
        result = 31 * result + brainId.hashCode()
        result = 31 * result + epoch.hashCode()
        result = 31 * result + recoveryKeyVersion.hashCode()
        // Hashes the bytes rather than the array instance, so equal key ids give equal hashes.
        result = 31 * result + recoveryKeyId.contentHashCode()
        result = 31 * result + authorityPrincipalId.hashCode()
        result = 31 * result + authorityDeviceId.hashCode()
        result = 31 * result + authorityAssignmentId.hashCode()
        result = 31 * result + expectedScopeVersion.hashCode()
        result = 31 * result + expectedMembershipVersion.hashCode()
        result = 31 * result + expectedPolicyVersion.hashCode()
        result = 31 * result + expectedAccessVersion.hashCode()
        result = 31 * result + expectedDeviceAuthorizationVersion.hashCode()
        result = 31 * result + expectedRecoveryStateVersion.hashCode()
        result = 31 * result + targets.hashCode()
        return result
    }
}
