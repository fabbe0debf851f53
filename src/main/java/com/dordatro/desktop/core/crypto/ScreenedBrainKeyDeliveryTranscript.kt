/*
 * Builds two byte transcripts for a screened brain key delivery task: a binding of the task itself
 * and a commit over the task plus the wraps made for it. Both reject any task whose mode is not
 * SCREENED or whose recovery domain is not SCREEN_RECOVERY. They write the same leading task
 * fields in the same order under different labels. The binding then embeds the recovery key and
 * each target's X25519 public key directly, while the commit enters target ids and wraps only as
 * sha256 hashes of their own labeled transcripts. Field order is part of the encoding, so
 * reordering any call changes every output.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.BrainKeyWrap
import com.dordatro.desktop.core.auth.team.BrainRecoveryWrap
import com.dordatro.desktop.core.domain.team.TeamBrainMode

object ScreenedBrainKeyDeliveryTranscript {
  /**
   * Throws IllegalArgumentException when the mode check fails or when syncSpaceId,
   * expectedRecoveryStateVersion or authorityKind is null.
   */
  fun taskBinding(task: BrainKeyDeliveryTask): ByteArray {
    require(task.mode == TeamBrainMode.SCREENED && task.recoveryDomain == "SCREEN_RECOVERY")
    // Version 1 follows the label. Targets are written as a count and then as (deviceId, X25519
    // key) pairs sorted by deviceId, so targets listed as [B, A] and as [A, B] encode to the same
    // bytes.
    return CanonicalTranscriptWriter("DORDATRO-SCREENED-BRAIN-REKEY-JOURNAL-V1").u32(1)
        .uuid(task.taskId)
        .uuid(task.organizationId)
        .uuid(requireNotNull(task.syncSpaceId))
        .uuid(task.brainId)
        .string("SCREENED")
        .string("SCREEN_RECOVERY")
        .i64(task.epoch)
        // Absent optional ids are bound as the nil UUID, absent versions as 0.
        .uuid(task.authorityAssignmentId ?: "00000000-0000-0000-0000-000000000000")
        .uuid(task.authorityPrincipalId)
        .uuid(task.authorityDeviceId)
        .i64(task.expectedScopeVersion)
        .i64(task.expectedPolicyVersion ?: 0L)
        .i64(requireNotNull(task.expectedRecoveryStateVersion))
        .i64(task.expectedMembershipVersion)
        .i64(task.expectedAccessVersion)
        .i64(task.expectedDeviceAuthorizationVersion)
        .u32(if (task.freshKeyRequired) 1 else 0)
        .i64(task.recovery.keyVersion)
        .bytes(task.recovery.keyId)
        .bytes(task.recovery.publicKey)
        .u32(task.targets.size)
        .apply { task.targets.sortedBy { it.deviceId }.forEach { uuid(it.deviceId).bytes(it.x25519PublicKey) } }
        .let { w ->
          val id = requireNotNull(task.authorityKind)
          // The kind is written by its enum constant name, so renaming a constant changes the
          // binding.
          w.string(id.name)
        }
        .uuid(task.authorityAccessId ?: "00000000-0000-0000-0000-000000000000")
        .i64(task.expectedAuthorityAccessVersion ?: 0L)
        .toByteArray()
  }

  /**
   * Repeats taskBinding's leading fields and checks. Target ids and wraps each enter as one hash
   * of a separately labeled transcript, and the recovery wrap enters as a hash of its wrapped key.
   */
  fun commit(
    task: BrainKeyDeliveryTask,
    wraps: List<BrainKeyWrap>,
    recoveryWrap: BrainRecoveryWrap,
  ): ByteArray {
    require(task.mode == TeamBrainMode.SCREENED && task.recoveryDomain == "SCREEN_RECOVERY")
    // These are resolved before writing starts, so a null field throws before any transcript is
    // built.
    val authorityKind = requireNotNull(task.authorityKind)
    val syncSpaceId = requireNotNull(task.syncSpaceId)
    return CanonicalTranscriptWriter("DORDATRO-SCREENED-BRAIN-KEY-DELIVERY-COMMIT-V1").u32(1)
        .uuid(task.taskId)
        .uuid(task.organizationId)
        .uuid(syncSpaceId)
        .uuid(task.brainId)
        .string("SCREENED")
        .string("SCREEN_RECOVERY")
        .i64(task.epoch)
        .uuid(task.authorityAssignmentId ?: "00000000-0000-0000-0000-000000000000")
        .uuid(task.authorityPrincipalId)
        .uuid(task.authorityDeviceId)
        .i64(task.expectedScopeVersion)
        .i64(task.expectedPolicyVersion ?: 0L)
        .i64(requireNotNull(task.expectedRecoveryStateVersion))
        .i64(task.expectedMembershipVersion)
        .i64(task.expectedAccessVersion)
        .i64(task.expectedDeviceAuthorizationVersion)
        .u32(if (task.freshKeyRequired) 1 else 0)
        .bytes(
            sha256(
                targets(
                    "DORDATRO-SCREENED-BRAIN-KEY-DELIVERY-TARGETS-V1",
                    task.targets.map { it.deviceId },
                ),
            ),
        )
        .i64(recoveryWrap.recoveryKeyVersion)
        .bytes(recoveryWrap.recoveryKeyId)
        .bytes(
            sha256(
                wraps(
                    "DORDATRO-SCREENED-BRAIN-KEY-DELIVERY-WRAPS-V1",
                    wraps.map { Wrap(it.targetDeviceId, it.wrapAlgorithmVersion, it.wrappedKey) },
                ),
            ),
        )
        .bytes(sha256(recoveryWrap.wrappedKey))
        .string(authorityKind.name)
        .uuid(task.authorityAccessId ?: "00000000-0000-0000-0000-000000000000")
        .i64(task.expectedAuthorityAccessVersion ?: 0L)
        .toByteArray()
  }
}
