package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind
import java.util.Locale

/**
 * Turns the [PiiCategory.PERSON] spans that the on-device model produces
 * into word-sized spans.
 *
 * Regex and gazetteer detection are already word-by-word. The model span is
 * the exception: it covers a whole name at once. This splits such spans into
 * their words, drops leading honorifics, and keeps every other span as it is.
 */
object NameParts {

    /**
     * Honorifics that may lead a name. They are dropped from the front of a
     * name as long as at least one other word is left.
     */
    val TITLES: Set<String> = setOf(
        "mr", "mrs", "ms", "miss", "dr", "prof", "sir",
        "shri", "sri", "smt", "kumari",
    )

    /**
     * Titles that are dropped when the model returned the title and nothing
     * else, at which point there is no name left to remember anyway.
     */
    val LONE_TITLES: Set<String> = setOf("mr", "mrs", "ms", "dr", "prof", "shri", "smt")

    /** A word as a range into the scanned text; nothing is copied out of the input. */
    data class Word(val start: Int, val end: Int)

    /**
     * Should [span] be turned back into per-word redaction?
     *
     * Only person spans found by the model are split; spans from any other
     * detector or of any other category are kept whole.
     */
    fun splits(span: DetectedSpan): Boolean =
        splits(span.category, span.detector)

    /** The two-argument form, so the rule can be checked without constructing spans. */
    fun splits(category: PiiCategory, detector: PiiDetectorKind): Boolean =
        category == PiiCategory.PERSON && detector == PiiDetectorKind.MODEL

    /**
     * Rewrite [spans], cutting every splittable model span back into words.
     *
     * Each word span keeps all other fields of the span it came from.
     */
    fun split(text: String, spans: List<DetectedSpan>): List<DetectedSpan> =
        spans.flatMap { span ->
            if (!splits(span)) return@flatMap listOf(span)
            // A span whose words are all dropped, such as a lone title or bare punctuation,
            // produces no span at all and leaves the result.
            words(text, span.start, span.end).map { word ->
                span.copy(start = word.start, end = word.end)
            }
        }

    /**
     * The word ranges of [start]..[end] in [text], with honorifics removed.
     *
     * Words are separated by whitespace, then trimmed of leading and trailing
     * characters that cannot belong to a word.
     */
    fun words(text: String, start: Int, end: Int): List<Word> {
        val words = mutableListOf<Word>()
        // An end past the text is cut to its length so indexing stays in range.
        val limit = end.coerceAtMost(text.length)
        var i = start
        while (i < limit) {
            while (i < limit && text[i].isWhitespace()) i++
            val wordStart = i
            // When only whitespace was left, the range is empty here and trimmed() returns null.
            while (i < limit && !text[i].isWhitespace()) i++
            trimmed(text, wordStart, i)?.let(words::add)
        }
        // Titles are dropped only while more than one word is left, so the last word always
        // survives. For "Dr. Prof. Smith", trimming turns "Dr." into "Dr", and the loop leaves
        // only "Smith".
        while (words.size > 1 && text.isTitle(words.first(), TITLES)) {
            words.removeAt(0)
        }
        // "Miss", "Sir" and the other titles missing from LONE_TITLES stay when they are the only
        // word.
        if (words.size == 1 && text.isTitle(words.single(), LONE_TITLES)) {
            words.clear()
        }
        return words
    }

    /**
     * The surface forms of the model spans in [spans] as they appeared before
     * splitting, computed from the unsplit spans.
     */
    fun wholeNames(text: String, spans: List<DetectedSpan>): List<String> =
        spans.filter(::splits).flatMap { span ->
            namesToRemember(text.substring(span.start, span.end.coerceAtMost(text.length)))
        }

    /**
     * The forms worth remembering for one whole model name.
     *
     * The whole name, and, when it starts with an honorific, also the same
     * name without it.
     *
     * Empty when the surface is a single word or contains a placeholder.
     */
    fun namesToRemember(surface: String): List<String> {
        val whole = surface.trim()
        if (whole.none(Char::isWhitespace) || PiiAliases.PLACEHOLDER in whole) return emptyList()
        val words = words(whole, 0, whole.length)
        // The size check keeps first() and last() off an empty list. A name is titled only if two
        // words remain after the titles and letters come before the first of them. "Dr. Jane Roe,"
        // gives "Dr. Jane Roe," and "Jane Roe", while "Dr. Smith" gives only the whole form.
        val titled = words.size >= 2 && whole.substring(0, words.first().start).any(Char::isLetter)
        return if (titled) listOf(whole, whole.substring(words.first().start, words.last().end))
        else listOf(whole)
    }

    /**
     * Shrink [start]..[end] to the word characters at either end.
     *
     * Null when nothing is left or when what is left holds no letter or digit.
     */
    private fun trimmed(text: String, start: Int, end: Int): Word? {
        var s = start
        var e = end
        // Stepping by code point keeps surrogate pairs whole. Trailing marks count as word
        // characters, so they stay attached.
        while (s < e && !isWordCharacter(text.codePointAt(s))) s += Character.charCount(text.codePointAt(s))
        while (e > s && !isWordCharacter(text.codePointBefore(e))) e -= Character.charCount(text.codePointBefore(e))
        if (s >= e) return null
        var meaningful = false
        var i = s
        while (i < e) {
            val c = text.codePointAt(i)
            // A range made only of combining marks has no letter or digit and is rejected.
            if (Character.isLetterOrDigit(c)) { meaningful = true; break }
            i += Character.charCount(c)
        }
        return if (meaningful) Word(s, e) else null
    }

    /**
     * Whether a code point can sit at the edge of a word. Combining marks
     * count too, so a letter followed by a separate mark is not cut off.
     */
    private fun isWordCharacter(codePoint: Int): Boolean =
        Character.isLetterOrDigit(codePoint) ||
            when (Character.getType(codePoint)) {
                Character.NON_SPACING_MARK.toInt(),
                Character.COMBINING_SPACING_MARK.toInt(),
                Character.ENCLOSING_MARK.toInt(),
                -> true
                else -> false
            }

    /**
     * Whether the word is exactly one of [titles], ignoring case.
     */
    private fun String.isTitle(word: Word, titles: Set<String>): Boolean =
        substring(word.start, word.end).lowercase(Locale.ROOT) in titles
}
