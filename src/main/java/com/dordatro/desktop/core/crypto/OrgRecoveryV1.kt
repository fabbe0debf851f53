/*
 * Sets the constants of recovery format version 1 and derives key identifiers from a raw 32-byte
 * public key. The key id is the SHA-256 of a transcript of the key-id label, format version and
 * key, so it is always 32 bytes, matching KEY_ID_BYTES.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.team.OrgRecoveryKeyId
import java.security.MessageDigest

object OrgRecoveryV1 {
    const val FORMAT_VERSION = 1
    const val LABEL_PACKAGE = "DORDATRO-ORG-RECOVERY-PACKAGE-V1"
    const val LABEL_KEY_ID = "DORDATRO-ORG-RECOVERY-KEYID-V1"
    const val LABEL_VERIFY = "DORDATRO-ORG-RECOVERY-VERIFY-V1"

    const val KDF_PBKDF2_HMAC_SHA256 = 1
    const val DEFAULT_KDF_ITERATIONS = 600_000
    const val MIN_KDF_ITERATIONS = 600_000
    const val KDF_SALT_BYTES = 32
    const val AEAD_AES_256_GCM = 1
    const val PRIVATE_KEY_BYTES = 32
    const val KEY_ID_BYTES = 32
    const val CHECKSUM_BYTES = 32
    const val MAX_PACKAGE_BYTES = 8 * 1024

    fun deriveKeyIdBytes(publicKey: ByteArray): ByteArray {
        require(publicKey.size == 32) { "raw X25519 public key must be 32 bytes" }
        val transcript = CanonicalTranscriptWriter(LABEL_KEY_ID)
            .u32(FORMAT_VERSION)
            .bytes(publicKey)
            .toByteArray()
        return MessageDigest.getInstance("SHA-256").digest(transcript)
    }

    /**
     * The hex form is 64 lowercase characters, two for each digest byte.
     */
    fun deriveKeyId(publicKey: ByteArray): OrgRecoveryKeyId =
        OrgRecoveryKeyId(deriveKeyIdBytes(publicKey).toHex())
}

/**
 * Masking with 0xFF keeps negative bytes as two hex digits; for example, -1 gives ff.
 */
fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    "%02x".format(byte.toInt() and 0xFF)
}
