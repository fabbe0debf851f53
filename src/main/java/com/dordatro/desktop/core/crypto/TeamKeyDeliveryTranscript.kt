/*
 * Builds the commit transcript for a team brain key delivery. It writes task ids and expected
 * versions, then SHA-256 digests of two sub-transcripts, one for target device ids and one for
 * per-device wraps. It ends with the recovery key and a digest of its wrapped key. Each
 * sub-transcript has its own label, version and count, and sorts entries by device id, so input
 * order never changes its digest.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.BrainKeyWrap
import com.dordatro.desktop.core.auth.team.BrainRecoveryWrap
import java.security.MessageDigest

object TeamKeyDeliveryTranscript {
  private const val TRANSCRIPT_VERSION = 1
  private const val SCOPE_BRAIN = 1
  private const val LABEL_COMMIT = "DORDATRO-TEAM-KEY-DELIVERY-COMMIT-V1"
  private const val LABEL_TARGETS = "DORDATRO-TEAM-KEY-DELIVERY-TARGETS-V1"
  private const val LABEL_WRAPS = "DORDATRO-TEAM-KEY-DELIVERY-WRAPS-V1"

  fun commit(
    task: BrainKeyDeliveryTask,
    wraps: List<BrainKeyWrap>,
    recoveryWrap: BrainRecoveryWrap,
  ): ByteArray {
    // A recovery key id of any size other than 32 bytes throws IllegalArgumentException before
    // anything is written.
    require(recoveryWrap.recoveryKeyId.size == 32)
    return CanonicalTranscriptWriter(LABEL_COMMIT).u32(TRANSCRIPT_VERSION)
        .uuid(task.taskId)
        .uuid(task.organizationId)
        .enumCode(SCOPE_BRAIN)
        .uuid(task.brainId)
        .i64(task.epoch)
        .uuid(task.authorityPrincipalId)
        .uuid(task.authorityDeviceId)
        .i64(task.expectedScopeVersion)
        .i64(task.expectedMembershipVersion)
        .i64(task.expectedAccessVersion)
        .i64(task.expectedDeviceAuthorizationVersion)
        .bytes(sha256(targets(task)))
        .i64(recoveryWrap.recoveryKeyVersion)
        .bytes(recoveryWrap.recoveryKeyId)
        .bytes(sha256(wraps(wraps)))
        .bytes(sha256(recoveryWrap.wrappedKey))
        .toByteArray()
  }

  private fun targets(task: BrainKeyDeliveryTask): ByteArray {
    val ids = task.targets.map { it.deviceId }.sorted()
    // The count comes before the ids, so an empty target list still yields the label, the version
    // and a count of 0.
    val writer = CanonicalTranscriptWriter(LABEL_TARGETS).u32(TRANSCRIPT_VERSION).u32(ids.size)
    ids.forEach(writer::uuid)
    return writer.toByteArray()
  }

  private fun wraps(wraps: List<BrainKeyWrap>): ByteArray {
    val sorted = wraps.sortedBy { it.targetDeviceId }
    val writer = CanonicalTranscriptWriter(LABEL_WRAPS).u32(TRANSCRIPT_VERSION).u32(sorted.size)
    sorted.forEach {
      // Each wrap contributes its device id, algorithm version and wrapped key, in that order.
      writer
          .uuid(it.targetDeviceId)
          .u32(it.wrapAlgorithmVersion)
          .bytes(it.wrappedKey, 16 * 1024)
    }
    return writer.toByteArray()
  }

  /**
   * A new MessageDigest is obtained on each call, so no digest state carries over between calls.
   */
  private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
}
