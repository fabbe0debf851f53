package com.dordatro.desktop.core.summarize

import java.text.BreakIterator
import java.util.Locale

/**
 * Locale-aware sentence segmentation via [BreakIterator], with repairs: list markers left at
 * the end of a sentence are moved to the following one, sentences that are only a list marker
 * or end on an abbreviation are joined with the next, and sentences shorter than [minChars]
 * are dropped. Each sentence is a whitespace-trimmed slice of the input with its offsets.
 */
class SentenceSplitter(private val minChars: Int) {

    fun split(text: String, language: String?): List<Sentence> {
        if (text.isBlank()) return emptyList()
        val iterator = BreakIterator.getSentenceInstance(localeFor(language))
        iterator.setText(text)
        val raw = mutableListOf<Sentence>()
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            // Pieces that are only whitespace are dropped here.
            trimmed(text, start, end)?.let { raw += it }
            start = end
            end = iterator.next()
        }
        // Markers are moved before merging so that joinsNext sees the repaired text. Short pieces
        // are filtered last so they can still be merged first.
        return merge(text, reattachMarkers(text, raw)).filter { it.text.length >= minChars }
    }

    /**
     * A list marker ("3.", "(b)") that ends a sentence other than the last one is cut off there
     * and carried to the start of the following sentence. The last sentence is left as is.
     */
    private fun reattachMarkers(text: String, raw: List<Sentence>): List<Sentence> {
        if (raw.size < 2) return raw
        val out = ArrayList<Sentence>(raw.size)
        var carry: Int? = null
        raw.forEachIndexed { i, s ->
            val start = carry ?: s.start
            carry = null
            val trailing = TRAILING_MARKER.find(s.text)
            val isInterior = trailing != null && i < raw.lastIndex
            if (isInterior) {
                // The match begins with the whitespace before the marker, so the cut falls on that
                // whitespace, and trimmed removes it from both sides.
                val cut = s.start + trailing!!.range.first
                trimmed(text, start, cut)?.let { out += it }
                carry = cut
            } else {
                trimmed(text, start, s.end)?.let { out += it }
            }
        }
        return out
    }

    private fun merge(text: String, raw: List<Sentence>): List<Sentence> {
        val merged = ArrayList<Sentence>(raw.size)
        var pending: Sentence? = null
        for (sentence in raw) {
            val current = when {
                pending == null -> sentence
                else -> trimmed(text, pending.start, sentence.end) ?: sentence
            }
            pending = current
            if (!joinsNext(current.text)) {
                merged += current
                pending = null
            }
        }
        // A final piece still waiting to join is emitted anyway, so no text is lost.
        pending?.let { merged += it }
        return merged
    }

    /** Whether this sentence must NOT end here: it is only a list marker or ends on an abbreviation. */
    private fun joinsNext(sentence: String): Boolean {
        if (LIST_MARKER.matches(sentence)) return true
        // Splitting on '(' as well lets "(e.g." match "e.g.".
        val lastWord = sentence.trimEnd().substringAfterLast(' ').substringAfterLast('(')
        return lastWord.lowercase() in ABBREVIATIONS
    }

    private fun trimmed(text: String, start: Int, end: Int): Sentence? {
        var s = start
        var e = end
        while (s < e && text[s].isWhitespace()) s++
        while (e > s && text[e - 1].isWhitespace()) e--
        if (s >= e) return null
        return Sentence(text.substring(s, e), s, e)
    }

    /**
     * A null or blank language falls back to English rules.
     */
    private fun localeFor(language: String?): Locale =
        if (language.isNullOrBlank()) Locale.ENGLISH else Locale.forLanguageTag(language)

    private companion object {
        // A whole piece that is only a numbered, lettered or roman marker ("2." / "(b)" / "ii." / "c)").
        val LIST_MARKER = Regex("^\\(?(?:\\d{1,3}|[A-Za-z]|[ivxlc]{1,6})[.)]$")

        // The same marker forms after a terminator and whitespace at the very end of a piece.
        val TRAILING_MARKER = Regex("(?<=[.!?:])\\s+\\(?(?:\\d{1,3}|[A-Za-z]|[ivxlc]{1,6})[.)]$")

        val ABBREVIATIONS = setOf(
            "e.g.", "i.e.", "etc.", "cf.", "vs.", "viz.", "no.", "nos.", "art.", "sec.", "para.",
            "fig.", "mr.", "mrs.", "ms.", "dr.", "prof.", "jr.", "sr.", "st.", "inc.", "ltd.",
            "co.", "corp.", "llc.", "u.s.", "u.k.", "approx.", "dept.", "est.", "ref.", "vol.",
            "p.", "pp.",
        )
    }
}
