/*
 * Filters report values through a fixed allowlist. clean sorts a value by type, and text passes
 * when it is a code token, a bucket label or a canonical UUID. cleanText applies only the token
 * rule, so "2-5" or a UUID becomes REMOVED there. The string "12345" fails both patterns, though
 * the Int 12345 passes.
 */
package com.dordatro.desktop.core.reporting

import java.util.UUID

/**
 * The allowlist of values that may leave the machine in a report. A value has to *earn* its way in:
 * booleans, numbers, enum constants, short code-like tokens (`account_rejected`, `NOT_FOUND`,
 * `status-500`, `2-5`, `500+`) and ids minted by the app (UUIDs). Anything else becomes the
 * `‹removed›` marker.
 */
object SafeValue {
    /** What a value that is not safe becomes. */
    const val REMOVED = "\u2039removed\u203a"

    /** Upper bound on the length of a safe token. */
    private const val MAX_TOKEN_LENGTH = 64

    /** A code-like token: letters and digits joined by `_` or `-`, starting with a letter. */
    private val CODE = Regex("^[A-Za-z][A-Za-z0-9]*(?:[_-][A-Za-z0-9]+)*$")

    /** A coarse bucket label: `0`, `2-5`, `500+`, `<1GB`, `100GB+`. */
    private val BUCKET = Regex("^<?[0-9]{1,4}(?:-[0-9]{1,4})?(?:[KMGT]B)?\\+?$")

    /** Whether [text] is a short code-like token that may be sent as is. */
    fun isSafe(text: String): Boolean = text.length <= MAX_TOKEN_LENGTH && CODE.matches(text)

    /**
     * The value as it may be sent: null stays null, booleans and numbers pass unchanged, an enum
     * constant becomes its name, and any other value passes only when its text is safe.
     */
    fun clean(value: Any?): Any? = when (value) {
        // A missing value stays null rather than turning into the marker.
        null -> null
        is Boolean, is Number -> value
        is Enum<*> -> cleanText(value.name)
        else -> value.toString().let { text ->
            if (isSafe(text) || BUCKET.matches(text) || isUuid(text)) text else REMOVED
        }
    }

    /** [text] when it is safe, else the `‹removed›` marker; for names such as events and keys. */
    fun cleanText(text: String): String = if (isSafe(text)) text else REMOVED

    /**
     * The length test skips parsing for most text. The round trip keeps only the canonical
     * 8-4-4-4-12 form in either case, and clean returns the original text.
     */
    private fun isUuid(text: String): Boolean =
        text.length == UUID_LENGTH && runCatching { UUID.fromString(text).toString() == text.lowercase() }.getOrDefault(false)

    private const val UUID_LENGTH = 36
}
