/*
 * Checks Ed25519 signatures on update data against a public key fixed at construction. The key is
 * parsed once, and verify turns any decoding or crypto failure into false instead of throwing.
 */
package com.dordatro.desktop.core.update

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class UpdateSignatureVerifier(publicKeyBase64: String) {
    /**
     * Base64 and key-spec failures are both rethrown as IllegalArgumentException, so a bad key
     * fails when the verifier is built, not on first use.
     */
    private val publicKey: PublicKey = try {
        val encoded = Base64.getDecoder().decode(publicKeyBase64.trim())
        KeyFactory.getInstance(ALGORITHM).generatePublic(X509EncodedKeySpec(encoded))
    } catch (error: GeneralSecurityException) {
        throw IllegalArgumentException("invalid update public key", error)
    } catch (error: IllegalArgumentException) {
        throw IllegalArgumentException("invalid update public key", error)
    }

    fun verify(message: ByteArray, signatureBase64: String): Boolean =
        try {
            val signature = Base64.getDecoder().decode(signatureBase64.trim())
            // A new Signature is made for each call, so no verification state is shared between
            // calls.
            Signature.getInstance(ALGORITHM).apply {
                initVerify(publicKey)
                update(message)
            }.verify(signature)
        } catch (_: GeneralSecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }

    companion object {
        const val ALGORITHM = "Ed25519"
    }
}
