package com.dordatro.desktop.core.crypto

import java.security.SecureRandom
import java.util.Locale

/**
 * The forgiving-input normalizer and fixed canonical formatter for org recovery codes.
 *
 * A user may type the code with any spacing and hyphens, any case, and with `I`→`1`, `L`→`1`,
 * `O`→`0` substitutions — all folded away by [normalize], which is idempotent over its own
 * output and accepts both the canonical and the display form.
 */
object OrgRecoveryCode {
    /** The recovery-code entropy, in bytes. */
    const val ENTROPY_BYTES = 20

    /** The canonical (unhyphenated) code length: 20 bytes = 160 bits = 32 × 5-bit groups. */
    const val CANONICAL_LENGTH = 32

    /** The display-grouping length (the format is `XXXX-XXXX-…-XXXX`). */
    const val GROUP_LENGTH = 4

    /** Crockford base32: the 32 symbols a 5-bit group encodes to. */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    private const val BITS_PER_CHAR = 5
    /**
     * Evaluates to 31, which keeps the low 5 bits.
     */
    private const val CHAR_MASK = (1 shl BITS_PER_CHAR) - 1
    private const val BYTE_MASK = 0xFF

    /**
     * Generates a fresh recovery code from a 160-bit CSPRNG draw, in display form.
     * The raw entropy bytes are zeroed before return.
     */
    fun generate(random: SecureRandom): String {
        val entropy = ByteArray(ENTROPY_BYTES)
        random.nextBytes(entropy)
        return try {
            display(encode(entropy))
        } finally {
            // The entropy is zeroed in finally, so it is cleared even if encoding throws.
            entropy.fill(0)
        }
    }

    /**
     * Formats a [canonical] (unhyphenated) code into the `XXXX-…-XXXX` display form
     * (32 chars = 8 groups).
     */
    fun display(canonical: String): String {
        // Only the length is checked here, not the alphabet.
        require(canonical.length == CANONICAL_LENGTH) { "canonical code must be $CANONICAL_LENGTH chars" }
        return canonical.chunked(GROUP_LENGTH).joinToString("-")
    }

    /**
     * Normalizes a human-typed recovery code to its canonical form, or null if it cannot be a
     * code: strips spaces, tabs, and hyphens; uppercases; folds `I`/`L`→`1` and `O`→`0`;
     * rejects any length other than [CANONICAL_LENGTH] and any character outside the Crockford
     * alphabet.
     */
    fun normalize(input: String): String? {
        val out = StringBuilder()
        // Locale.ROOT avoids locale-specific case rules, such as Turkish dotted and dotless i.
        for (raw in input.uppercase(Locale.ROOT)) {
            // Folding runs after uppercasing, so lowercase i, l and o fold too.
            when (raw) {
                ' ', '\t', '-' -> Unit // forgiven separators
                'I', 'L' -> out.append('1')
                'O' -> out.append('0')
                else -> out.append(raw)
            }
        }
        val candidate = out.toString()
        // The length is checked after separators are dropped, so the 39-char display form with 7
        // hyphens normalizes to 32.
        if (candidate.length != CANONICAL_LENGTH) return null
        if (!candidate.all { it in ALPHABET }) return null
        return candidate
    }

    /** 20 bytes → 32 chars: each 5 bits MSB-first over the entropy stream (no trailing bits to pad). */
    private fun encode(bytes: ByteArray): String {
        val out = StringBuilder(CANONICAL_LENGTH)
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            // Old high bits shift out of the Int, but only the low `bits` (at most 12) are ever
            // read.
            buffer = (buffer shl 8) or (b.toInt() and BYTE_MASK)
            bits += 8
            while (bits >= BITS_PER_CHAR) {
                // For example, a first byte of 0xFF gives index 31 ('Z') and leaves 3 bits
                // buffered.
                out.append(ALPHABET[(buffer ushr (bits - BITS_PER_CHAR)) and CHAR_MASK])
                bits -= BITS_PER_CHAR
            }
        }
        // 160 bits split evenly into 32 groups of 5, so no partial group remains.
        return out.toString()
    }
}
