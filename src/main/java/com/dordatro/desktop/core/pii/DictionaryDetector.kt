package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind

/**
 * User-supplied watchlist detector: finds the terms the user listed, each reported under the
 * category chosen for it.
 *
 * ### Matching model
 *
 * Terms are compiled into whole-word patterns: a term matches only where it does not touch a
 * letter or digit on either side. Han, Hiragana, Katakana and the prolonged sound mark (U+30FC)
 * do not count as touching, so CJK terms match as substrings and a term right next to CJK text
 * is still found.
 *
 * Matching is Unicode-folded (decompose → drop combining marks → lowercase) on both the terms and
 * the text, so it ignores case and diacritics. Folding is 1:1 per character, so every match
 * offset maps back into the original string by index.
 */
class DictionaryDetector(entries: List<Entry>) : PiiDetector {
    /** A watchlist entry: the term as the user wrote it, and its chosen category. */
    data class Entry(val term: String, val category: PiiCategory)

    override val kind: PiiDetectorKind = PiiDetectorKind.DICTIONARY
    override val id: String = ID
    override val version: String = VERSION

    /** Folded, escaped, boundary-wrapped — compiled once at construction. */
    private val compiled: List<Compiled> = entries
        .map { it.copy(term = fold(it.term).trim()) }
        .filter { it.term.isNotEmpty() }
        .distinctBy { it.term }
        .map { Compiled(Regex(wholeTermPattern(Regex.escape(it.term))), it.category) }

    override fun detect(text: String): List<DetectedSpan> {
        if (text.isEmpty() || compiled.isEmpty()) return emptyList()
        val folded = fold(text)
        // Hits from all terms are merged and ordered by start, longest first, so overlapping hits
        // that share a start list the longer one first.
        return compiled.flatMap { entry ->
            entry.regex.findAll(folded).map { match ->
                DetectedSpan(
                    start = match.range.first,
                    end = match.range.last + 1,
                    category = entry.category,
                    confidence = DICTIONARY_CONFIDENCE,
                    detector = kind,
                    detectorId = id,
                    detectorVersion = version,
                )
            }.toList()
        }.sortedWith(compareBy({ it.start }, { -it.length }))
    }

    companion object {
        const val ID = "dictionary"
        const val VERSION = "1"

        /** Confidence of a watchlist hit: full. */
        const val DICTIONARY_CONFIDENCE = 1.0

        /**
         * The touching class: a letter or digit, except Han, Hiragana, Katakana and U+30FC,
         * which a term may sit directly next to.
         */
        private const val TOUCHING =
            """[\p{L}\p{N}&&[^\p{IsHan}\p{IsHiragana}\p{IsKatakana}\u30FC]]"""

        /** The whole-word pattern for one escaped literal term. */
        fun wholeTermPattern(escapedLiteral: String): String =
            "(?<!$TOUCHING)$escapedLiteral(?!$TOUCHING)"

        /**
         * Unicode-folded comparison form: decompose (NFD), drop combining marks, lowercase —
         * 1:1 per character, so every match offset maps 1:1 back into the original string.
         */
        fun fold(text: String): String {
            val out = StringBuilder(text.length)
            for (ch in text) {
                val d = java.text.Normalizer.normalize(ch.toString(), java.text.Normalizer.Form.NFD)
                // A character whose decomposition is only combining marks, such as a lone accent,
                // is kept as is, so the output always has exactly one character per input
                // character.
                val base = d.firstOrNull { !isCombiningMark(it) } ?: ch
                // Char-level lowercasing keeps the length fixed; String lowercasing can change
                // length for some characters.
                out.append(base.lowercaseChar())
            }
            return out.toString()
        }

        /**
         * Only non-spacing marks (Mn) are dropped; spacing and enclosing marks stay part of the
         * text.
         */
        private fun isCombiningMark(c: Char): Boolean =
            Character.getType(c) == Character.NON_SPACING_MARK.toInt()
    }

    /**
     * When several entries fold to the same term, only the first is compiled, so its category
     * wins.
     */
    private class Compiled(val regex: Regex, val category: PiiCategory)
}
