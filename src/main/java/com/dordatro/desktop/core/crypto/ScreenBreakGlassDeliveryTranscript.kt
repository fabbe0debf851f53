/*
 * Builds the commit transcript for a break-glass content key delivery to a single target device.
 * It checks that the task and the wrap agree, then writes the task's identifiers, the expected
 * versions, SHA-256 digests of the target and wrap lists, and the recovery wrap digest.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassContentKeyWrap
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassDeliveryTask

object ScreenBreakGlassDeliveryTranscript {
    internal fun commit(
        task: ScreenBreakGlassDeliveryTask,
        wrap: ScreenBreakGlassContentKeyWrap,
    ): ByteArray {
        // The task's target must be the device the wrap was made for, otherwise require throws
        // IllegalArgumentException.
        require(task.target.deviceId == wrap.targetDeviceId)
        // All three epochs must match: for example 7, 7 and 7 passes, while 7, 7 and 6 throws.
        require(task.epoch == task.contentEpoch && wrap.contentEpoch == task.contentEpoch)
        // The one-element target and wrap lists are hashed into fixed-size digests, and the
        // constant u32(0) and the literal mode strings are fixed parts of the layout.
        return CanonicalTranscriptWriter("DORDATRO-SCREEN-BREAK-GLASS-DELIVERY-COMMIT-V1")
            .u32(1).uuid(task.taskId).uuid(task.organizationId).uuid(task.syncSpaceId)
            .uuid(task.brainId).string("SCREENED").string("SCREEN_RECOVERY")
            .i64(task.epoch).uuid(task.authorityAssignmentId)
            .uuid(task.authorityPrincipalId).uuid(task.authorityDeviceId)
            .i64(task.expectedOperationVersion).i64(task.expectedPolicyVersion)
            .i64(task.expectedRecoveryStateVersion).i64(task.expectedMembershipVersion)
            .i64(task.expectedAccessVersion).i64(task.expectedDeviceAuthorizationVersion)
            .u32(0)
            .bytes(sha256(targets("DORDATRO-SCREEN-BREAK-GLASS-DELIVERY-TARGETS-V1", listOf(task.target.deviceId))))
            .i64(task.recoveryKeyVersion).bytes(task.recoveryKeyId)
            .bytes(sha256(wraps("DORDATRO-SCREEN-BREAK-GLASS-DELIVERY-WRAPS-V1", listOf(Wrap(wrap.targetDeviceId, wrap.wrapAlgorithmVersion, wrap.wrappedContentKey)))))
            .bytes(sha256(task.contentRecoveryWrap.wrappedKey)).i64(task.expectedBrainAuthorizationVersion)
            .toByteArray()
    }
}
