/*
 * Builds the commit transcript for a recovery-authority delivery task and the per-device wraps it
 * carries. commit writes the task's ids and expected versions in a fixed order. It folds the
 * target list and the wrap list in as SHA-256 digests of their own labelled sub-transcripts. Both
 * sub-transcripts sort their entries first, so input order does not change the result.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.RecoveryAuthorityDeliveryTask
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityDeviceWrap
import java.security.MessageDigest

internal object RecoveryAuthorityDeliveryTranscript {

    private const val VERSION = 1
    private const val SCOPE_ORG_RECOVERY = 4
    private const val LABEL_COMMIT = "DORDATRO-TEAM-KEY-DELIVERY-COMMIT-V1"
    private const val LABEL_TARGETS = "DORDATRO-TEAM-KEY-DELIVERY-TARGETS-V1"
    private const val LABEL_WRAPS = "DORDATRO-TEAM-KEY-DELIVERY-WRAPS-V1"

    /**
     * Each list enters only as a 32-byte digest, so the commit has the same length however many
     * targets or wraps there are.
     */
    fun commit(
        task: RecoveryAuthorityDeliveryTask,
        wraps: List<RecoveryAuthorityDeviceWrap>,
    ): ByteArray =
        CanonicalTranscriptWriter(LABEL_COMMIT)
            .u32(VERSION)
            .uuid(task.taskId)
            .uuid(task.organizationId)
            .enumCode(SCOPE_ORG_RECOVERY)
            .uuid(task.organizationId)
            .i64(task.recoveryKeyVersion)
            .uuid(task.authorityPrincipalId)
            .uuid(task.authorityDeviceId)
            .i64(task.expectedPolicyVersion)
            .i64(task.expectedMembershipVersion)
            .i64(task.expectedMembershipVersion)
            .i64(task.expectedDeviceAuthorizationVersion)
            .bytes(sha256(targets(task)))
            .i64(task.recoveryKeyVersion)
            .bytes(task.recoveryKeyId)
            .bytes(sha256(wraps(wraps)))
            .bytes(sha256(ByteArray(0)))
            .toByteArray()

    private fun targets(task: RecoveryAuthorityDeliveryTask): ByteArray {
        // Duplicate device ids are kept and counted.
        val targetIds = task.targets.map { it.deviceId }.sorted()
        val writer = CanonicalTranscriptWriter(LABEL_TARGETS)
            .u32(VERSION)
            .u32(targetIds.size)
        targetIds.forEach(writer::uuid)
        return writer.toByteArray()
    }

    private fun wraps(wraps: List<RecoveryAuthorityDeviceWrap>): ByteArray {
        val writer = CanonicalTranscriptWriter(LABEL_WRAPS)
            .u32(VERSION)
            .u32(wraps.size)
        // The count comes from the unsorted list size, and each wrapped capability is passed to
        // the writer with a limit of 16 * 1024 = 16384 bytes.
        wraps.sortedBy { it.targetDeviceId }.forEach { wrap ->
            writer.uuid(wrap.targetDeviceId)
                .u32(wrap.wrapAlgorithmVersion)
                .bytes(wrap.wrappedRecoveryCapability, 16 * 1024)
        }
        return writer.toByteArray()
    }

    /**
     * A fresh MessageDigest on each call keeps concurrent callers from sharing digest state.
     */
    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)
}
