package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.MemberPrivateKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyWrap
import java.security.MessageDigest

/**
 * The canonical transcript for a member-private-key delivery: the task's identity and expected
 * versions, plus SHA-256 hashes of its sorted target set and its sorted wraps.
 */
object MemberPrivateKeyDeliveryTranscript {
    /**
     * This version is written first in every transcript, so bumping it changes every hash and
     * commit.
     */
    private const val TRANSCRIPT_VERSION = 1

    /**
     * Distinct labels keep the three encodings apart, so a targets encoding never doubles as a
     * wraps or commit encoding.
     */
    private const val LABEL_COMMIT = "DORDATRO-MEMBER-PRIVATE-KEY-DELIVERY-COMMIT-V1"
    private const val LABEL_TARGETS = "DORDATRO-MEMBER-PRIVATE-KEY-DELIVERY-TARGETS-V1"
    private const val LABEL_WRAPS = "DORDATRO-MEMBER-PRIVATE-KEY-DELIVERY-WRAPS-V1"

    /**
     * Builds the commit transcript: task identity, the authority device, the expected versions,
     * the target set hash and the wrap set hash.
     */
    fun commit(
        task: MemberPrivateKeyDeliveryTask,
        wraps: List<MemberPrivateKeyWrap>,
    ): ByteArray {
        // Both sets are hashed after sorting, so the commit does not depend on list order.
        val targetSetHash = sha256(targets(task))
        val messageSetHash = sha256(wraps(wraps))
        return CanonicalTranscriptWriter(LABEL_COMMIT)
            .u32(TRANSCRIPT_VERSION)
            .uuid(task.taskId)
            .uuid(task.organizationId)
            .uuid(task.syncSpaceId)
            .uuid(task.principalId)
            .i64(task.epoch)
            .uuid(task.authorityDeviceId)
            .i64(task.expectedScopeVersion)
            .i64(task.expectedMembershipVersion)
            .i64(task.expectedDeviceAuthorizationVersion)
            .bytes(targetSetHash)
            .bytes(messageSetHash)
            .toByteArray()
    }

    private fun targets(task: MemberPrivateKeyDeliveryTask): ByteArray {
        // Duplicate device ids are kept, and the count written includes them.
        val ids = task.targets.map { it.deviceId }.sorted()
        val writer = CanonicalTranscriptWriter(LABEL_TARGETS).u32(TRANSCRIPT_VERSION).u32(ids.size)
        ids.forEach { writer.uuid(it) }
        return writer.toByteArray()
    }

    private fun wraps(wraps: List<MemberPrivateKeyWrap>): ByteArray {
        // The count is written before the entries. sortedBy is stable, so wraps with equal target
        // ids keep input order.
        val writer = CanonicalTranscriptWriter(LABEL_WRAPS).u32(TRANSCRIPT_VERSION).u32(wraps.size)
        wraps.sortedBy { it.targetDeviceId }.forEach { wrap ->
            writer
                .uuid(wrap.targetDeviceId)
                .u32(wrap.wrapAlgorithmVersion)
                // The wrapped key is bounded to 16 KiB.
                .bytes(wrap.wrappedKey, 16 * 1024)
        }
        return writer.toByteArray()
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
