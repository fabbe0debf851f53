/*
 * Seals and opens byte arrays and whole files with AES-256-GCM. encrypt writes a fresh nonce in
 * front of Tink's ciphertext-plus-tag output, and decrypt splits the message at that same length,
 * so the two must use the same nonce size. The associated data is authenticated but not stored, so
 * the same bytes must be passed to open what was sealed. The file methods read the whole file into
 * memory and build on encrypt and decrypt.
 */
package com.dordatro.desktop.core.crypto

import com.google.crypto.tink.aead.internal.InsecureNonceAesGcmJce
import java.nio.file.Files
import java.nio.file.Path
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * AES-256-GCM through Tink's AES-GCM primitive. A sealed message is the 12-byte nonce followed by
 * the ciphertext and its 16-byte tag; the nonce is drawn from [random] for every message.
 */
class AesGcmCodec(
    private val random: SecureRandom = SecureRandom(),
) {
    /** What [encryptFile] wrote: the digest and size of the sealed file. */
    class EncryptedFile(
        val ciphertextSha256: ByteArray,
        val ciphertextSize: Long,
    )

    fun encrypt(key: ByteArray, plaintext: ByteArray, associatedData: ByteArray): ByteArray {
        /**
         * GCM needs a unique nonce for each message under one key, so every call draws a new
         * random one.
         */
        val nonce = ByteArray(ProtocolV1.AES_GCM_NONCE_BYTES).also(random::nextBytes)
        return nonce + InsecureNonceAesGcmJce(key).encrypt(nonce, plaintext, associatedData)
    }

    /** Opens a message sealed by [encrypt]; any failure is a [DecryptFailedException]. */
    fun decrypt(key: ByteArray, message: ByteArray, associatedData: ByteArray): ByteArray {
        // A message must hold at least a nonce and a tag: 12 + 16 = 28 bytes.
        if (message.size < ProtocolV1.AES_GCM_NONCE_BYTES + TAG_BYTES) {
            throw DecryptFailedException("sealed message is too short")
        }
        val nonce = message.copyOfRange(0, ProtocolV1.AES_GCM_NONCE_BYTES)
        val sealed = message.copyOfRange(ProtocolV1.AES_GCM_NONCE_BYTES, message.size)
        return try {
            InsecureNonceAesGcmJce(key).decrypt(nonce, sealed, associatedData)
        } catch (error: GeneralSecurityException) {
            // A wrong key, changed bytes or different associated data all fail the tag check and
            // end up as one exception type.
            throw DecryptFailedException("authenticated decryption failed", error)
        }
    }

    /** Seals the file [source] into [target] in the [encrypt] layout. */
    fun encryptFile(key: ByteArray, source: Path, target: Path, associatedData: ByteArray): EncryptedFile {
        val sealed = encrypt(key, Files.readAllBytes(source), associatedData)
        Files.write(target, sealed)
        // The digest and size cover the sealed bytes, including the nonce and tag, not the
        // plaintext.
        return EncryptedFile(MessageDigest.getInstance("SHA-256").digest(sealed), sealed.size.toLong())
    }

    /** Opens the sealed file [source] into [destination]; nothing is written when it fails. */
    fun decryptFile(key: ByteArray, source: Path, destination: Path, associatedData: ByteArray) {
        // decrypt finishes before the write begins, so a failure leaves the destination untouched.
        Files.write(destination, decrypt(key, Files.readAllBytes(source), associatedData))
    }

    private companion object {
        const val TAG_BYTES = 16
    }
}
