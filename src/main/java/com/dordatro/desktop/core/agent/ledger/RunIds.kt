package com.dordatro.desktop.core.agent.ledger

import java.security.MessageDigest

/**
 * Mints per-run handles for evidence, authority spans and obligations. Handles are short,
 * run-salted and typed, so a handle from another run fails the salt check. Deterministic,
 * 5–12 chars.
 */
class RunIds(runId: String) {

    /**
     * Three base-36 chars from the first three SHA-256 bytes, so the same runId always gives the
     * same salt.
     */
    val salt: String = saltOf(runId)
    private val counters = HashMap<Char, Int>()

    @Synchronized
    fun next(kind: Kind): String {
        // Counters are kept per prefix and start at 1, so each kind is numbered on its own.
        val next = (counters[kind.prefix] ?: 0) + 1
        counters[kind.prefix] = next
        // For example, salt "a1b" and the third span give "ha1b3". The shortest id is five chars.
        val id = "${kind.prefix}$salt${next.toString(RADIX)}"
        check(id.length <= MAX_ID_LENGTH) { "run id space for ${kind.name} exhausted" }
        return id
    }

    /** True when this handle could have come from this run — by length, prefix and salt match. */
    fun belongs(id: String, kind: Kind): Boolean =
        id.length in (PREFIX_AND_SALT + 1)..MAX_ID_LENGTH &&
            id[0] == kind.prefix && id.substring(1, PREFIX_AND_SALT) == salt

    /**
     * Prefixes must stay distinct, because both the counters and belongs key on them.
     */
    enum class Kind(val prefix: Char) {
        SPAN('h'),
        RUN_AUTHORITY('r'),
        OBLIGATION('o'),
        CHOICE_SET('x'),
        CRITICAL_CANDIDATE('k'),
        FINDING('f'),
    }

    companion object {
        const val MAX_ID_LENGTH = 12
        private const val SALT_LENGTH = 3
        private const val PREFIX_AND_SALT = 4
        private const val RADIX = 36
        private const val SALT_BYTES = 3
        private const val BYTE_MASK = 0xFF

        fun saltOf(runId: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(runId.toByteArray())
            val value = (0 until SALT_BYTES).fold(0) { acc, i ->
                (acc shl 8) or (digest[i].toInt() and BYTE_MASK)
            }
            // Always three chars: 5 becomes "005", and a five-char value keeps only its last
            // three.
            return value.toString(RADIX).padStart(SALT_LENGTH, '0').takeLast(SALT_LENGTH)
        }
    }
}
