/*
 * Serializes a recovery delivery commit into one canonical transcript. It writes the task
 * identity, two fixed mode strings, the authority ids and the expected versions. It then adds
 * digests of the targets list and the wraps list, the recovery key fields, and a trailing zero
 * digest. Any change to field order or labels changes the bytes produced.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.ScreenRecoveryDeliveryCommit

object ScreenRecoveryDeliveryTranscript {
    /**
     * Target digest uses task.targets, while the wrap digest uses commit.wraps mapped to Wrap; a
     * duplicate device id in either throws.
     */
    fun commit(commit: ScreenRecoveryDeliveryCommit): ByteArray {
        val task = commit.task
        return CanonicalTranscriptWriter("DORDATRO-SCREEN-RECOVERY-DELIVERY-COMMIT-V1")
            .u32(1).uuid(task.taskId).uuid(task.organizationId)
            .uuid(task.syncSpaceId).uuid(task.brainId.value).string("SCREENED")
            .string("SCREEN_RECOVERY").i64(task.epoch)
            .uuid(task.authorityAssignmentId).uuid(task.authorityPrincipalId.value).uuid(task.authorityDeviceId.value)
            .i64(task.expectedScopeVersion).i64(task.expectedPolicyVersion).i64(task.expectedRecoveryStateVersion)
            .i64(task.expectedMembershipVersion).i64(task.expectedAccessVersion)
            .i64(task.expectedDeviceAuthorizationVersion).u32(0)
            .bytes(sha256(targets(
                "DORDATRO-SCREEN-RECOVERY-DELIVERY-TARGETS-V1", task.targets.map { it.deviceId })))
            .i64(task.recoveryKeyVersion).bytes(task.recoveryKeyId)
            .bytes(sha256(wraps(
                "DORDATRO-SCREEN-RECOVERY-DELIVERY-WRAPS-V1",
                commit.wraps.map { wrap -> Wrap(
                    wrap.targetDeviceId,
                    wrap.wrapAlgorithmVersion,
                    wrap.wrappedRecoveryCapability,
                ) },
            )))
            .bytes(ZERO_SHA256).toByteArray()
    }
}
