package com.dordatro.desktop.core.search.unit

/** folds whitespace runs to a single space before matching phrases. */
object WhitespaceInsensitiveMatcher {

    /** ranges in [haystack] matching [needle], insensitive to spacing. */
    fun find(haystack: String, needle: String): List<IntRange> {
        // An empty needle would match at every index, so it yields no ranges.
        if (needle.isEmpty()) return emptyList()
        // exact substring first: offsets stay identity on unfolded text
        val exact = allIndicesOf(haystack, needle).map { start ->
            start until start + needle.length
        }
        // folded matches too: whitespace runs in the source still match a needle
        // written with single spaces, and vice versa
        return (exact + findFolded(haystack, needle)).distinct().sortedBy { it.first }
    }

    private fun findFolded(haystack: String, needle: String): List<IntRange> {
        val foldedNeedle = fold(needle).first.trim()
        if (foldedNeedle.isEmpty()) return emptyList()
        val (folded, map) = fold(haystack)
        // Ranges end inclusive at the original index of the last matched char: haystack "a  b",
        // needle "a b" gives folded "a b", map [0,2,3], range 0..3.
        return allIndicesOf(folded, foldedNeedle).map { start ->
            map[start]..map[start + foldedNeedle.length - 1]
        }
    }

    private fun allIndicesOf(text: String, part: String): List<Int> {
        val found = ArrayList<Int>()
        var from = text.indexOf(part)
        while (from >= 0) {
            found.add(from)
            // Searching from from + 1 keeps overlapping hits: "aa" in "aaa" gives 0 and 1.
            from = text.indexOf(part, from + 1)
        }
        return found
    }

    /** the folded text plus, per folded index, the matching original index. */
    private fun fold(text: String): Pair<String, IntArray> {
        val out = StringBuilder(text.length)
        val map = IntArray(text.length)
        var pendingSpace = false
        for (i in text.indices) {
            val ch = text[i]
            if (ch.isWhitespace()) {
                // collapse the whole run (spaces, tabs, \n) to one space,
                // emitted lazily so a needle trims cleanly
                pendingSpace = out.isNotEmpty()
            } else {
                if (pendingSpace) {
                    // The folded space maps to the last whitespace char of its run.
                    map[out.length] = i - 1
                    out.append(' ')
                    pendingSpace = false
                }
                map[out.length] = i
                out.append(ch)
            }
        }
        // Trims the map to the folded length, since folding never lengthens text.
        return out.toString() to map.copyOf(out.length)
    }
}
