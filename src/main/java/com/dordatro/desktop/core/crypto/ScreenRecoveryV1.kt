/*
 * Fixes the version 1 recovery constants and derives a key id as the SHA-256 of a labelled
 * transcript of the 32-byte public key.
 */
package com.dordatro.desktop.core.crypto

import java.security.MessageDigest

object ScreenRecoveryV1 {
  const val FORMAT_VERSION = 1
  const val LABEL_PACKAGE = "DORDATRO-SCREEN-RECOVERY-PACKAGE-V1"
  const val LABEL_KEY_ID = "DORDATRO-SCREEN-RECOVERY-KEYID-V1"
  const val LABEL_VERIFY = "DORDATRO-SCREEN-RECOVERY-VERIFY-V1"

  const val KDF_PBKDF2_HMAC_SHA256 = 1
  /**
   * The default equals the minimum that parseHeader accepts, so packages written with it pass the
   * weak-parameter check.
   */
  const val DEFAULT_KDF_ITERATIONS = 600_000
  const val MIN_KDF_ITERATIONS = 600_000
  const val MAX_KDF_ITERATIONS = 1_000_000
  const val KDF_SALT_BYTES = 32
  const val AEAD_AES_256_GCM = 1

  const val PRIVATE_KEY_BYTES = 32
  const val KEY_ID_BYTES = 32
  const val CHECKSUM_BYTES = 32
  const val MAX_PACKAGE_BYTES = 8_192

  fun deriveKeyIdBytes(publicKey: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(keyIdTranscript(publicKey))

  fun keyIdTranscript(publicKey: ByteArray): ByteArray {
    require(publicKey.size == PRIVATE_KEY_BYTES)
    return CanonicalTranscriptWriter(LABEL_KEY_ID)
      .u32(FORMAT_VERSION)
      .bytes(publicKey)
      .toByteArray()
  }
}
