package com.dordatro.desktop.core.crypto

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.hybrid.HpkeParameters
import com.google.crypto.tink.hybrid.HpkePrivateKey
import com.google.crypto.tink.hybrid.HpkePublicKey
import com.google.crypto.tink.hybrid.HybridConfig
import com.google.crypto.tink.subtle.X25519
import com.google.crypto.tink.util.Bytes
import com.google.crypto.tink.util.SecretBytes
import java.security.GeneralSecurityException

/**
 * Device key wrapping with HPKE via Tink's `HybridEncrypt` / `HybridDecrypt` primitives:
 * DHKEM(X25519, HKDF-SHA256) + HKDF-SHA256 + AES-256-GCM.
 *
 * **Tink is an internal detail here:** no `com.google.crypto.tink` type appears in
 * this object's public API — the methods speak in raw X25519 key/byte arrays only.
 *
 * **Context via `contextInfo`:** `wrap`/`unwrap`'s contextInfo is passed as the
 * HPKE context info. A wrap made under one label will not unwrap under any other label.
 */
object HpkeDeviceKeyWrap {

    /**
     * Object init runs on first access, so HPKE is registered before any getPrimitive call below.
     */
    init {
        HybridConfig.register()
    }

    /**
     * These parameters are shared by key generation, wrap and unwrap. Changing any ID makes
     * existing wraps unreadable. NO_PREFIX keeps Tink key-id bytes out of the ciphertext.
     */
    private val parameters: HpkeParameters =
        HpkeParameters.builder()
            .setVariant(HpkeParameters.Variant.NO_PREFIX)
            .setKemId(HpkeParameters.KemId.DHKEM_X25519_HKDF_SHA256)
            .setKdfId(HpkeParameters.KdfId.HKDF_SHA256)
            .setAeadId(HpkeParameters.AeadId.AES_256_GCM)
            .build()

    /** A raw X25519 key pair, with no Tink types. */
    class X25519KeyPairBytes(
        val privateKey: ByteArray,
        val publicKey: ByteArray,
    )

    /** Generates a fresh X25519 [device key pair][X25519KeyPairBytes]. */
    fun generateKeyPair(): X25519KeyPairBytes {
        val handle = KeysetHandle.generateNew(parameters)
        // The keyset was generated with one entry, so index 0 is that key. The cast holds because
        // the parameters are HPKE.
        val primitive = handle.getAt(0).key as HpkePrivateKey
        return X25519KeyPairBytes(
            privateKey = primitive.privateKeyBytes.toByteArray(InsecureSecretKeyAccess.get()),
            publicKey = primitive.publicKey.publicKeyBytes.toByteArray(),
        )
    }

    /**
     * Wraps [secret] for the device whose raw X25519 [recipientPublicKey] (32 bytes) is
     * given, under the context [contextInfo]. Returns the opaque HPKE ciphertext.
     *
     * @param recipientPublicKey the target device's raw X25519 public key (32 bytes).
     * @param secret the plaintext key material to wrap.
     * @param contextInfo the context binding this wrap to a single use; it must equal the
     *   value the matching [unwrap] later uses.
     */
    fun wrap(
        recipientPublicKey: ByteArray,
        secret: ByteArray,
        contextInfo: ByteArray,
    ): ByteArray {
        // The size is checked before Tink runs, so a wrong length fails with
        // IllegalArgumentException.
        require(recipientPublicKey.size == 32) { "raw X25519 public key must be 32 bytes" }
        val publicKey =
            HpkePublicKey.create(parameters, Bytes.copyFrom(recipientPublicKey), null)
        // A random key id is harmless because NO_PREFIX output never carries the id.
        val handle =
            KeysetHandle.newBuilder()
                .addEntry(KeysetHandle.importKey(publicKey).withRandomId().makePrimary())
                .build()
        val encrypt = handle.getPrimitive(HybridEncrypt::class.java)
        // `contextInfo` is HybridEncrypt's context info, so a wrap under one label cannot be
        // unwrapped under another.
        return encrypt.encrypt(secret, contextInfo)
    }

    /**
     * Unwraps a [wrapped] secret with this device's raw X25519 [recipientPrivateKey]
     * (32 bytes), using the same [contextInfo] that [wrap] used.
     *
     * @param contextInfo must be the value the matching [wrap] used; a decryption failure
     *   (including any context mismatch) is surfaced as a [KeyUnwrapException].
     */
    fun unwrap(
        recipientPrivateKey: ByteArray,
        wrapped: ByteArray,
        contextInfo: ByteArray,
    ): ByteArray {
        // This check is outside the try, so a wrong-length key throws IllegalArgumentException,
        // not KeyUnwrapException.
        require(recipientPrivateKey.size == 32) { "raw X25519 private key must be 32 bytes" }
        return try {
            val handle = privateHandle(recipientPrivateKey)
            handle.getPrimitive(HybridDecrypt::class.java).decrypt(wrapped, contextInfo)
        } catch (e: GeneralSecurityException) {
            // A wrong key, tampered bytes and a context mismatch all surface as this one exception
            // type.
            throw KeyUnwrapException("key unwrap failed", e)
        }
    }

    /** Builds an HPKE private-key [KeysetHandle] from a raw X25519 private key. */
    private fun privateHandle(privateRaw: ByteArray): KeysetHandle {
        // HpkePrivateKey.create needs the matching public key, which is rederived from the private
        // key.
        val publicRaw = derivePublicKey(privateRaw)
        val publicKey = HpkePublicKey.create(parameters, Bytes.copyFrom(publicRaw), null)
        val privateKey =
            HpkePrivateKey.create(
                publicKey,
                SecretBytes.copyFrom(privateRaw, InsecureSecretKeyAccess.get()),
            )
        return KeysetHandle.newBuilder()
            .addEntry(KeysetHandle.importKey(privateKey).withRandomId().makePrimary())
            .build()
    }

    /** Derives the raw X25519 public key for the given raw private key. */
    fun derivePublicKey(privateRaw: ByteArray): ByteArray = X25519.publicFromPrivate(privateRaw)
}
