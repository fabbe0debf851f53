/*
 * Produces two directory key rotation transcripts. taskBinding encodes a task with its sorted
 * target devices and keys, followed by the previous directory entry binding. commit reads the task
 * carried by the commit and encodes digests of the target and wrap lists. It then writes the
 * previous entry binding and the new entry binding.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyCommit
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyTask

object ScreenDirectoryKeyDeliveryTranscript {
    /**
     * Each target contributes its device id and X25519 public key, after a count of the targets.
     */
    fun taskBinding(task: ScreenDirectoryKeyTask): ByteArray {
        val writer = CanonicalTranscriptWriter("DORDATRO-SCREEN-DIRECTORY-ROTATION-JOURNAL-V1")
            .u32(1).uuid(task.taskId).uuid(task.organizationId).uuid(task.syncSpaceId)
            .uuid(task.brainId).i64(task.epoch).i64(task.recoveryKeyVersion)
            .bytes(task.recoveryKeyId).uuid(task.authorityAssignmentId)
            .uuid(task.authorityPrincipalId).uuid(task.authorityDeviceId)
            .i64(task.expectedScopeVersion).i64(task.expectedPolicyVersion)
            .i64(task.expectedRecoveryStateVersion).i64(task.expectedMembershipVersion)
            .i64(task.expectedAccessVersion).i64(task.expectedDeviceAuthorizationVersion)
            .u32(task.targets.size)
        // Sorting by device id makes the bytes independent of list order, so targets [B, A] and
        // [A, B] encode identically.
        task.targets.sortedBy { it.deviceId }.forEach { writer.uuid(it.deviceId).bytes(it.x25519PublicKey) }
        // The previous entry binding comes last, after the target list.
        return writer.appendDirectoryEntryBinding(task.previousEntry).toByteArray()
    }

    /**
     * ZERO_SHA256 is written where the break-glass delivery commit writes the hash of the content
     * recovery wrap.
     */
    fun commit(commit: ScreenDirectoryKeyCommit): ByteArray {
        val task = commit.task
        val writer = CanonicalTranscriptWriter("DORDATRO-SCREEN-DIRECTORY-KEY-DELIVERY-COMMIT-V1")
            .u32(1).uuid(task.taskId).uuid(task.organizationId).uuid(task.syncSpaceId)
            .uuid(task.brainId).string("SCREENED").string("SCREEN_RECOVERY")
            .i64(task.epoch).uuid(task.authorityAssignmentId).uuid(task.authorityPrincipalId)
            .uuid(task.authorityDeviceId).i64(task.expectedScopeVersion)
            .i64(task.expectedPolicyVersion).i64(task.expectedRecoveryStateVersion)
            .i64(task.expectedMembershipVersion).i64(task.expectedAccessVersion)
            .i64(task.expectedDeviceAuthorizationVersion).u32(0)
            .bytes(sha256(targets("DORDATRO-SCREEN-DIRECTORY-KEY-DELIVERY-TARGETS-V1", task.targets.map { it.deviceId })))
            .i64(task.recoveryKeyVersion).bytes(task.recoveryKeyId)
            .bytes(sha256(wraps("DORDATRO-SCREEN-DIRECTORY-KEY-DELIVERY-WRAPS-V1", commit.wraps.map { Wrap(it.targetDeviceId, it.wrapAlgorithmVersion, it.wrappedKey) })))
            .bytes(ZERO_SHA256)
        // The previous entry binding is written before the new one, so the transcript ties the
        // committed entry to the one it follows.
        return writer.appendDirectoryEntryBinding(task.previousEntry).appendDirectoryEntryBinding(commit.entry)
            .toByteArray()
    }
}
