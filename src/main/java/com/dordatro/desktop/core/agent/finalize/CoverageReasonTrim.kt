package com.dordatro.desktop.core.agent.finalize

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Shared `submit_draft` argument shaping for `coverageStatement`.
 */
object CoverageReasonTrim {

    const val ISSUE = "COVERAGE_REASON_SHORTENED"
    const val UNKNOWN_DROPPED = "COVERAGE_UNKNOWN_DROPPED"

    /**
     * Trims an overlong `coverageStatement.reason` at a sentence (or word) boundary.
     *
     * Returns `null` when the arguments are not a JSON object with a string reason longer than
     * [max]. A reason that shortens to nothing is removed.
     */
    fun apply(arguments: String, max: Int = 300): String? {
        // Anything that is not a JSON object yields null, so the caller's arguments stay as they
        // are.
        val root = runCatching { Json.parseToJsonElement(arguments) as? JsonObject }.getOrNull() ?: return null
        val coverage = root["coverageStatement"] as? JsonObject ?: return null
        val reason = (coverage["reason"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        if (reason.length <= max) return null
        val shortened = shorten(reason, max)
        // A whitespace-only reason, or one that opens with an unclosed "[", shortens to empty, so
        // the key is dropped rather than kept as "".
        val updatedCoverage = if (shortened.isEmpty()) {
            JsonObject(coverage - "reason")
        } else {
            JsonObject(coverage + ("reason" to JsonPrimitive(shortened)))
        }
        return JsonObject(root + ("coverageStatement" to updatedCoverage)).toString()
    }

    /**
     * Drops `coverageStatement` keys outside the known fields. Returns the repaired arguments, or
     * `null` when there is nothing to drop.
     */
    fun dropUnknown(arguments: String): String? {
        val root = runCatching { Json.parseToJsonElement(arguments) as? JsonObject }.getOrNull() ?: return null
        val coverage = root["coverageStatement"] as? JsonObject ?: return null
        val unknown = coverage.keys - KNOWN_COVERAGE_FIELDS
        if (unknown.isEmpty()) return null
        return JsonObject(root + ("coverageStatement" to JsonObject(coverage - unknown))).toString()
    }

    private val KNOWN_COVERAGE_FIELDS = setOf("state", "reason", "runAuthorityItemIds")

    /** `text` unchanged when `text.length <= max`, otherwise a trimmed prefix of at most [max] chars. */
    fun shorten(text: String, max: Int): String {
        if (text.length <= max) return text
        var cut = text.substring(0, max)
        // The first dropped character decides whether the cut splits a word.
        var midWord = !text[max].isWhitespace()
        // Never cut inside a bracketed ref: cut before an unclosed "[" instead.
        val danglingOpen = cut.lastIndexOf('[')
        // lastIndexOf gives -1 when absent, so a cut with no "[" is left alone.
        if (danglingOpen > cut.lastIndexOf(']')) {
            cut = cut.substring(0, danglingOpen)
            midWord = false
        }

        // A sentence end counts only once the prefix it closes reaches MIN_SENTENCE_CHARS and the
        // mark is not inside a bracketed ref.
        val lastSentence = SENTENCE_END.findAll(cut)
            .filter {
                // range.last + 1 is the prefix length through the mark, so a mark at index 99
                // qualifies and one at 98 does not.
                it.range.last + 1 >= MIN_SENTENCE_CHARS &&
                    cut.lastIndexOf('[', it.range.first) <= cut.lastIndexOf(']', it.range.first)
            }
            .lastOrNull()
        cut = if (lastSentence != null) {
            cut.substring(0, lastSentence.range.last + 1)
        } else {
            if (midWord) {
                val space = cut.indexOfLast { it.isWhitespace() }
                // Backs off only when the last whitespace is within 40 chars of max, e.g. index
                // 260 or later for max 300; otherwise the mid-word cut stays.
                if (space >= max - WORD_BACKOFF) cut = cut.substring(0, space)
            }
            cut
        }
        // Don't leave a lone high surrogate at the end of the cut.
        if (cut.isNotEmpty() && cut.last().isHighSurrogate()) cut = cut.dropLast(1)
        // Trailing whitespace is removed too, so the result can end before the chosen boundary or
        // be empty.
        return cut.trimEnd()
    }

    private const val MIN_SENTENCE_CHARS = 100
    private const val WORD_BACKOFF = 40
    private val SENTENCE_END = Regex("[.!?](?=\\s|$)")
}
