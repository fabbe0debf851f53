package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.search.QueryNormalizer
import java.text.Normalizer
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The rendering of a TOP_DOCUMENTS companion block: the sources that produced the best passages.
 */
object TopDocuments {

    /** The block identifier. */
    const val BLOCK = "TOP_DOCUMENTS"

    /** Most documents listed. */
    const val MAX_DOCUMENTS = 3

    /** Longest title shown. */
    const val MAX_TITLE_CHARS = 160

    /** Longest summary opening shown. */
    const val MAX_OPENING_CHARS = 600

    /** The field that flags a title matching the question. */
    const val MATCH_FIELD = "title_matches_question"

    /** The hint written above the list. */
    const val NOTE =
        "Navigation only, written by Quillby: the documents the best passages come from, best first, " +
            "with the labels of their passages above. It is not evidence and cannot be cited. " +
            "\"title_matches_question\": true marks a document whose title holds a capitalised word " +
            "of the question that the other titles do not, though the title may be hidden. When the " +
            "question names one of these documents, or the passages above do not answer it, read that " +
            "source."

    /** @property labels the passage markers this document contributed. */
    data class Entry(
        val source: String,
        val name: String,
        val title: String?,
        val summary: String?,
        val labels: List<String>,
        /** Whether the title matches the question, as [titleMatches] decides. */
        val matchesQuestion: Boolean = false,
    )

    /**
     * The capitalised words of [question], folded and minus [QueryNormalizer.COMMON_WORDS], against
     * [titles], one boolean per title: some such word is in the title and in no other title.
     *
     * A word also counts as in a title when it is one edit from a word there, provided both are at
     * least [TYPO_MIN_CHARS] long. A null title holds no words.
     */
    fun titleMatches(question: String, titles: List<String?>): List<Boolean> {
        /**
         * Capitalisation is tested before folding, because fold lowercases every word.
         */
        val words = QueryNormalizer.tokenize(question)
            .filter { it.first().isUpperCase() }
            .map { fold(it) }
            .filterNot { it in QueryNormalizer.COMMON_WORDS }
            .toSet()
        /**
         * A null title becomes an empty set, so it matches no word and always gets false.
         */
        val codes = titles.map { title ->
            title?.let { QueryNormalizer.tokenize(it).map(::fold).toSet() } ?: emptySet()
        }
        /**
         * A word counts only when exactly one title holds it. For titles "Alpha report" and "Alpha
         * notes", the question word "Alpha" marks neither.
         */
        return codes.map { title ->
            words.any { word -> matches(title, word) && codes.count { matches(it, word) } == 1 }
        }
    }

    /** A word the title holds, allowing one edit for words long enough that one edit is a typo. */
    private fun matches(title: Set<String>, word: String): Boolean =
        word in title || (word.length >= TYPO_MIN_CHARS &&
            title.any { it.length >= TYPO_MIN_CHARS && oneEditApart(it, word) })

    /**
     * At six letters, "Berlim" matches "Berlin". Shorter words must match exactly.
     */
    private const val TYPO_MIN_CHARS = 6

    /** At most one insertion, deletion or substitution apart. */
    private fun oneEditApart(a: String, b: String): Boolean {
        // A length gap of two or more already needs two edits.
        if (abs(a.length - b.length) > 1) return false
        var i = 0
        var j = 0
        var edits = 0
        while (i < a.length && j < b.length) {
            if (a[i] == b[j]) { i++; j++; continue }
            // On a mismatch, skip a character in the longer string, or in both when the lengths
            // are equal. This greedy step is exact because the lengths differ by at most one.
            if (++edits > 1) return false
            when {
                a.length > b.length -> i++
                a.length < b.length -> j++
                else -> { i++; j++ }
            }
        }
        // Unread tail characters count as edits. For "abc" against "abcd", the loop ends at 3,3
        // with no edits, plus one tail character, so the result is true.
        return edits + (a.length - i) + (b.length - j) <= 1
    }

    /**
     * After NFD, "é" is "e" plus a combining mark, so "Café" folds to "cafe".
     */
    private val MARKS = Regex("\\p{Mn}+")

    /** Drops combining marks and case, so precomposed and decomposed letters compare equal. */
    private fun fold(word: String): String =
        Normalizer.normalize(word, Normalizer.Form.NFD).replace(MARKS, "").lowercase()

    /**
     * The phrases a question names: its capitalised words, minus those in
     * [QueryNormalizer.COMMON_WORDS], with adjacent survivors joined by a space. Distinct, in order.
     */
    fun namedPhrases(question: String): List<String> {
        val tokens = QueryNormalizer.tokenize(question)
        fun named(token: String) =
            token.first().isUpperCase() && fold(token) !in QueryNormalizer.COMMON_WORDS
        val phrases = mutableListOf<String>()
        var run = mutableListOf<String>()
        // Phrases keep the question's original case. Only the test folds.
        for (token in tokens) {
            if (named(token)) {
                run += token
            } else if (run.isNotEmpty()) {
                phrases += run.joinToString(" ")
                run = mutableListOf()
            }
        }
        // Flush a run that reaches the end of the question.
        if (run.isNotEmpty()) phrases += run.joinToString(" ")
        return phrases.distinct()
    }

    private fun opening(summary: String): String? {
        val text = summary.trim()
        if (text.isEmpty()) return null
        if (text.length <= MAX_OPENING_CHARS) return text
        val window = text.take(MAX_OPENING_CHARS)
        // End at a sentence past the middle of the cut, or show nothing.
        val end = SENTENCE_END.findAll(window).lastOrNull()?.range?.last
        // With a 600 cut, the last stop must fall past 300. Otherwise the opening is dropped
        // rather than cut mid-sentence. The end + 1 keeps the stop character.
        return if (end != null && end > MAX_OPENING_CHARS / 2) window.substring(0, end + 1) else null
    }

    /** Latin sentence stops plus the CJK and Devanagari ones, followed by whitespace or the end. */
    private val SENTENCE_END = Regex("[.!?。\uFF01\uFF1F\u0964](?=\\s|\$)")

    private fun label(value: String): JsonPrimitive = JsonPrimitive(value)

    /** Null when there are no entries -- the block is omitted rather than rendered empty. */
    fun render(entries: List<Entry>): String? {
        if (entries.isEmpty()) return null
        return buildJsonObject {
            put("block", BLOCK)
            put("note", NOTE)
            // Only the first three entries are rendered, in the order given.
            put("documents", JsonArray(entries.take(MAX_DOCUMENTS).map { entry ->
                buildJsonObject {
                    put("source", entry.source)
                    put("name", entry.name)
                    // Trimmed before truncation, so leading spaces don't use up the 160
                    // characters.
                    entry.title?.takeIf { it.isNotBlank() }?.let { put("title", it.trim().take(MAX_TITLE_CHARS)) }
                    entry.summary?.let { opening(it) }?.let { put("opening", it) }
                    if (entry.labels.isNotEmpty()) put("labels", JsonArray(entry.labels.map(::label)))
                    // Written only when true, so an absent field means false.
                    if (entry.matchesQuestion) put(MATCH_FIELD, true)
                }
            }))
        }.toString()
    }
}
