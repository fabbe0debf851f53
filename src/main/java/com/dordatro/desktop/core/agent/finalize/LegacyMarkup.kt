package com.dordatro.desktop.core.agent.finalize

/**
 * Deletes legacy decorations from earlier answers: definition chip openers (`[[name|`) together with
 * their closing `]]`, source markers (`[S1]`, `[S1, S2]`, `[S1-S2]`, `[S3 - S5]`, connectors `, ; – -`)
 * and the doubled colon a marker between two colons leaves behind (`… quoting: [S1]: …` → `… quoting: …`).
 *
 * Code policy: nothing inside code (fenced or inline) is touched. A chip opener starting in code, a marker
 * whose closing `]` lies inside code and a `]]` inside code are all skipped; for a chip, the next `]]`
 * outside code is taken as its closer.
 *
 * The returned [MarkerHint]s carry each marker's labels and its position in the STRIPPED text, i.e. the
 * original position moved back by every deletion that ends before the marker. A marker whose labels do
 * not parse yields no hint.
 */
internal object LegacyMarkup {

    /** Opens a definition chip: `[[name|`. */
    private val OPENER = Regex("""\[\[[A-Za-z0-9_.:-]{1,12}\|""")
    /**
     * The optional leading space or tab is deleted with the marker, so "text [S1]" becomes "text"
     * and not "text ". Labels run from 1 to 9999 with no leading zero, and labels after the first
     * may drop the `S`.
     */
    private val MARKER = Regex("""[ \t]?\[S[1-9][0-9]{0,3}(?:\s*[-–,;]\s*S?[1-9][0-9]{0,3})*]""")
    private val LABEL_NUMBER = Regex("""[1-9][0-9]{0,3}""")
    private val RANGE_DASHES = setOf("-", "–")
    private const val MAX_RANGE_LABELS = 4

    fun strip(markdown: String): String = stripWithHints(markdown).markdown

    fun stripWithHints(markdown: String): StrippedMarkup {
        // If the code regions cannot be determined, the text is returned unchanged.
        val code = try {
            CodeRegions.of(markdown).all
        } catch (e: Throwable) {
            return StrippedMarkup(markdown, emptyList())
        }
        // Regions are half-open: `end` itself is outside the code.
        fun inCode(index: Int) = code.any { region -> index >= region.start && index < region.end }

        val cuts = mutableListOf<IntRange>()
        for (opener in OPENER.findAll(markdown)) {
            if (inCode(opener.range.first)) continue
            cuts += opener.range

            // The first `]]` after the opener that is not inside code closes the chip.
            var close = markdown.indexOf("]]", opener.range.last + 1)
            // A `]]` that starts inside code is skipped whole, and the search resumes after its
            // second bracket.
            while (close >= 0 && inCode(close)) close = markdown.indexOf("]]", close + 2)
            // A closer lying inside a deletion already scheduled is not cut a second time.
            if (close >= 0 && cuts.none { close in it }) cuts += close..close + 1
        }

        // Markers are removed anywhere outside code; one whose closing `]` lies in code is kept.
        val markers = MARKER.findAll(markdown)
            .filterNot { inCode(it.range.last) }
            .toList()
        for (marker in markers) {
            cuts += marker.range
            // A marker between two colons would leave a doubled colon behind:
            //   "finalized answer quoting: [S1]: still on disk." → "… quoting: : still on disk."
            // Deleting the colon after the marker keeps the sentence readable.
            doubledColon(markdown, marker.range)?.let { colon -> cuts += colon..colon }
        }

        if (cuts.isEmpty()) return StrippedMarkup(markdown, emptyList())

        // Sorting by start lets the reversed deletion below work on original offsets. Two cuts
        // with the same start are deleted once.
        val ordered = cuts.distinctBy { it.first }.sortedBy { it.first }
        val out = StringBuilder(markdown)
        // Deleting from the end leaves the offsets of the cuts still pending unchanged.
        ordered.asReversed().forEach { out.delete(it.first, it.last + 1) }
        return StrippedMarkup(out.toString(), hintsOf(markers, ordered))
    }

    /**
     * One hint per marker whose labels parse, positioned in the stripped text. `[S1-S3]` expands to
     * S1..S3; a reversed range or one wider than [MAX_RANGE_LABELS] labels yields no hint.
     */
    private fun hintsOf(markers: List<MatchResult>, cuts: List<IntRange>): List<MarkerHint> =
        markers.mapNotNull { marker ->
            val labels = labelsOf(marker.value)
            if (labels.isEmpty()) return@mapNotNull null
            // Example: a 6-character opener at 0..5 and a marker at 20 give a hint at 14.
            val removedBefore = cuts
                .filter { it.last < marker.range.first }
                .sumOf { it.last - it.first + 1 }
            MarkerHint(marker.range.first - removedBefore, labels)
        }

    private fun labelsOf(marker: String): List<String> {
        val numbers = LABEL_NUMBER.findAll(marker).toList()
        val labels = mutableListOf<Int>()
        for ((index, match) in numbers.withIndex()) {
            val number = match.value.toInt()
            val previous = numbers.getOrNull(index - 1)
            // The connector between the previous number and this one, without this label's `S` prefix.
            val separator = previous?.let {
                // For "[S1 - S3]" the text between "1" and "3" is " - S", which reduces to "-".
                marker.substring(it.range.last + 1, match.range.first).trim().removeSuffix("S").trim()
            }
            if (previous == null || separator !in RANGE_DASHES) {
                labels += number
                continue
            }
            val from = previous.value.toInt()
            // Only ascending ranges of at most MAX_RANGE_LABELS labels; anything else drops all labels.
            if (number <= from || number - from + 1 > MAX_RANGE_LABELS) return emptyList()
            // `from` was already added as the previous label.
            labels += (from + 1..number)
        }
        // Overlapping parts such as `[S1, S1-S2]` give S1 and S2 once each.
        return labels.distinct().map { "S$it" }
    }

    /**
     * The offset of the colon right after [marker] when the text before the marker (ignoring spaces,
     * tabs and emphasis marks) already ends with a colon: `prose: [S1]: next`. Otherwise null.
     */
    private fun doubledColon(markdown: String, marker: IntRange): Int? {
        val after = marker.last + 1
        if (markdown.getOrNull(after) != ':') return null
        // Emphasis is ignored, so `**quoting:** [S1]: x` still counts as a colon before the
        // marker.
        val before = markdown.substring(0, marker.first).trimEnd(' ', '\t', '*', '_')
        return after.takeIf { before.endsWith(':') }
    }
}
