package com.dordatro.desktop.core.search.unit

import java.text.Normalizer
import java.util.Locale

/**
 * Counts substring occurrences after normalization: Unicode NFKC,
 * case-folded, runs of hyphens/whitespace collapsed to a single space,
 * then trimmed.
 */
object OccurrenceCounter {

    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace(HYPHENS_AND_SPACES, " ")
            .trim()

    /**
     * Summed occurrences of every distinct term in [terms], after the same
     * normalization is applied to both sides. Empty terms are ignored.
     */
    fun count(text: String, terms: Collection<String>): Int {
        val haystack = normalize(text)
        // Skips normalizing the terms when there is nothing to search.
        if (haystack.isEmpty()) return 0
        return terms
            .map { normalize(it) }
            .filter { it.isNotEmpty() }
            .distinct()
            .sumOf { occurrences(haystack, it) }
    }

    // Overlapping hits are counted: the search resumes one character after each hit.
    private fun occurrences(haystack: String, needle: String): Int {
        // The needle must be non-empty: an empty one matches at every index, so this loop would
        // never return.
        var count = 0
        var from = 0
        while (true) {
            val hit = haystack.indexOf(needle, from)
            if (hit < 0) return count
            count += 1
            from = hit + 1
        }
    }

    /**
     * \p{Pd} covers every Unicode dash, so "non-terminal" and "non terminal" normalize alike.
     */
    private val HYPHENS_AND_SPACES = Regex("[\\p{Pd}\\s]+")
}
