/*
 * Builds the canonical transcript of a recovery key rotation: request, organization, sync space
 * and brain ids, the old, expected-state and new versions, the new public key and key id, then the
 * principal and authority device ids.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.auth.team.TeamSessionBinding

object ScreenRecoveryRotateTranscript {
  const val LABEL = "DORDATRO-SCREEN-RECOVERY-ROTATE-V1"

  fun bytes(
    requestId: String,
    binding: TeamSessionBinding,
    brainId: String,
    fromKeyVersion: Long,
    expectedRecoveryStateVersion: Long,
    toKeyVersion: Long,
    toPublicKey: ByteArray,
    toKeyId: ByteArray,
    authorityDeviceId: String,
  ): ByteArray {
    // A key of the wrong length fails here with IllegalArgumentException instead of producing a
    // transcript.
    require(toPublicKey.size == ScreenRecoveryV1.PRIVATE_KEY_BYTES)
    require(toKeyId.size == ScreenRecoveryV1.KEY_ID_BYTES)
    return CanonicalTranscriptWriter(LABEL)
      .u32(ScreenRecoveryV1.FORMAT_VERSION)
      .uuid(requestId)
      .uuid(binding.organizationId)
      .uuid(binding.syncSpaceId)
      .uuid(brainId)
      .i64(fromKeyVersion)
      .i64(expectedRecoveryStateVersion)
      .i64(toKeyVersion)
      .bytes(toPublicKey)
      .bytes(toKeyId)
      .uuid(binding.principalId)
      .uuid(authorityDeviceId)
      .toByteArray()
  }
}
