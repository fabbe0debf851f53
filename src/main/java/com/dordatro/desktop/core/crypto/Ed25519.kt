package com.dordatro.desktop.core.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.NamedParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * JCA Ed25519 primitives.
 *
 * The stored/raw public key is the 32-byte Ed25519 key; the SPKI form adds the
 * standard 12-byte header.
 */
object Ed25519 {

    private const val ALGORITHM = "Ed25519"

    /** The fixed SPKI ASN.1 prefix for an Ed25519 public key (12 bytes). */
    private val SPKI_PREFIX: ByteArray = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    fun generateKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance(ALGORITHM)
        // This pins the curve to Ed25519 instead of relying on the provider default.
        generator.initialize(NamedParameterSpec.ED25519)
        return generator.generateKeyPair()
    }

    /** The raw 32-byte public key of [pair] (the stored form). */
    fun rawPublicKey(pair: KeyPair): ByteArray {
        val spki = pair.public.encoded
        // The SPKI encoding is the 12-byte prefix followed by the 32-byte key (44 bytes total), so
        // the raw key is the last 32 bytes.
        return spki.copyOfRange(spki.size - 32, spki.size)
    }

    /** Signs [message] with a PKCS#8-encoded Ed25519 private key. */
    fun sign(privateKeyPkcs8: ByteArray, message: ByteArray): ByteArray {
        // This expects the PKCS#8 form that create stores from private.encoded, not a raw 32-byte
        // seed.
        val privateKey = KeyFactory.getInstance(ALGORITHM)
            .generatePrivate(PKCS8EncodedKeySpec(privateKeyPkcs8))
        return sign(privateKey, message)
    }

    fun sign(privateKey: PrivateKey, message: ByteArray): ByteArray =
        Signature.getInstance(ALGORITHM).run {
            initSign(privateKey)
            update(message)
            sign()
        }

    /**
     * Verifies [signatureBytes] over [message] against the raw 32-byte Ed25519 public
     * key [rawPublicKey]. Returns `false` on an invalid signature; throws if the key
     * is not 32 bytes.
     */
    fun verify(rawPublicKey: ByteArray, message: ByteArray, signatureBytes: ByteArray): Boolean {
        // A wrong-length key throws IllegalArgumentException rather than returning false.
        require(rawPublicKey.size == 32) { "raw public key must be 32 bytes" }
        // This rebuilds the 44-byte SPKI form from the raw key, as the inverse of rawPublicKey.
        val spki = SPKI_PREFIX + rawPublicKey
        val publicKey = KeyFactory.getInstance(ALGORITHM)
            .generatePublic(X509EncodedKeySpec(spki))
        val signature = Signature.getInstance(ALGORITHM)
        signature.initVerify(publicKey)
        signature.update(message)
        // A malformed signature reported as SignatureException yields false, like a mismatch.
        // Other exceptions still propagate.
        return try {
            signature.verify(signatureBytes)
        } catch (e: SignatureException) {
            false
        }
    }
}
