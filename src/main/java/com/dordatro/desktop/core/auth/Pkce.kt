package com.dordatro.desktop.core.auth

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * RFC 7636 PKCE with the `S256` method: generates a random code verifier, and derives the code
 * challenge from it.
 */
internal object Pkce {

    /** Number of random bytes behind each code verifier. */
    private const val VERIFIER_BYTES = 32

    /**
     * Generates a fresh verifier/challenge pair. The verifier is base64url (unpadded) random
     * bytes; the challenge is the base64url (unpadded) SHA-256 of that verifier's ASCII bytes.
     */
    fun generate(random: SecureRandomSource): PkceChallenge {
        // 32 bytes give 43 unpadded base64url characters, the shortest verifier length PKCE
        // permits.
        val verifier = base64Url(random.nextBytes(VERIFIER_BYTES))
        // Hashes the verifier text, not the raw bytes, matching how the server recomputes it.
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(StandardCharsets.US_ASCII))
            .let(::base64Url)
        return PkceChallenge(verifier = verifier, challenge = challenge)
    }
}
