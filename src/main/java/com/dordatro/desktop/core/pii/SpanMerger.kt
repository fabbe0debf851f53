package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind
import kotlin.math.max
import kotlin.math.min

/**
 * Merge pass over detected spans — pure (spans + text in, spans out).
 */
class SpanMerger(
    private val minModelScore: Double,
    private val hideOrganizations: Boolean = true,
) {
    private fun isModelOrganization(span: DetectedSpan): Boolean =
        span.detector == PiiDetectorKind.MODEL && span.category == PiiCategory.ORGANIZATION

    fun merge(spans: List<DetectedSpan>, text: String): List<DetectedSpan> {
        // Word-cut, money and file-name checks see the clipped span. Spans dropped here never
        // reach the adjacency merge, so they cannot join a neighbour.
        val kept = spans
            .filter { !(it.detector == PiiDetectorKind.MODEL && it.confidence < minModelScore) }
            .mapNotNull { clipToCell(it, text) }
            .filterNot { it.detector == PiiDetectorKind.MODEL && cutsWord(it, text) }
            .filterNot { it.detector == PiiDetectorKind.MODEL && isMoney(it, text) }
            .filterNot { it.detector == PiiDetectorKind.MODEL && isBareFileName(it, text) }
            // Dates survive only when they read as a birthday.
            .filterNot { it.category == PiiCategory.DATE && !birthContext(text, it.start) }
            .let { mergeAdjacentModelSpans(it, text) }
            // Model-detected organizations are dropped when hiding them is off.
            .filterNot { !hideOrganizations && isModelOrganization(it) }

        // Deterministic strength order: dictionary > regex > model, then longer, then
        // earlier; a candidate overlapping an already accepted span is dropped.
        val sorted = kept.sortedWith(
            compareBy<DetectedSpan>(
                { tierRank(it.detector) },
                { -it.length },
                { it.start },
            ),
        )
        val accepted = mutableListOf<DetectedSpan>()
        for (candidate in sorted) {
            // Because the sort puts detector tier first, a dictionary span at 5..10 beats an
            // overlapping, longer model span at 3..20, and the model span is dropped.
            if (accepted.none { it.overlaps(candidate) }) accepted += candidate
        }
        // Overlap resolution runs in strength order, so the result is put back into text order.
        return accepted.sortedBy { it.start }
    }

    private fun cutsWord(span: DetectedSpan, text: String): Boolean {
        val before = text.getOrNull(span.start - 1)
        // A span ending past the text, or starting at 0, gives null on that side and counts as not
        // touching.
        val after = text.getOrNull(min(span.end, text.length))
        return before.touches() || after.touches()
    }

    /**
     * CJK text has no spaces between words, so CJK neighbours and the prolonged-sound mark do not
     * count as cutting a word.
     */
    private fun Char?.touches(): Boolean =
        this != null && isLetterOrDigit() && !SpanEdges.isCjk(this) && this != '\u30FC'

    /**
     * A span may not cross a table-cell border; clip it at the first cell separator
     * (dropping trailing whitespace) instead of dropping it outright.
     */
    private fun clipToCell(span: DetectedSpan, text: String): DetectedSpan? {
        val end = min(span.end, text.length)
        // A span with no separator inside is returned unchanged.
        val firstCross = (span.start until end).firstOrNull { crossesCell(text[it]) } ?: return span
        var clipEnd = firstCross
        // In "Anna Berg | x", the separator is at 10, so the span is clipped back to 9, giving
        // "Anna Berg".
        while (clipEnd > span.start && text[clipEnd - 1].isWhitespace()) clipEnd--
        if (clipEnd <= span.start) return null // the separator opens the span
        return span.copy(end = clipEnd)
    }

    private fun tierRank(kind: PiiDetectorKind): Int = when (kind) {
        PiiDetectorKind.DICTIONARY -> 0
        PiiDetectorKind.REGEX -> 1
        PiiDetectorKind.MODEL -> 2
    }

    /**
     * The model can split one entity into several adjacent spans. Coalesce
     * touching/whitespace-separated model spans of the same category into one.
     */
    private fun mergeAdjacentModelSpans(spans: List<DetectedSpan>, text: String): List<DetectedSpan> {
        // Sorting by start lets each span be compared only with the last merged run.
        val model = spans.filter { it.detector == PiiDetectorKind.MODEL }.sortedBy { it.start }
        val others = spans.filter { it.detector != PiiDetectorKind.MODEL }
        val merged = mutableListOf<DetectedSpan>()
        for (span in model) {
            val last = merged.lastOrNull()
            if (last != null && adjacentSameCategory(last, span, text)) {
                merged[merged.lastIndex] = last.copy(
                    end = max(last.end, span.end),
                    // A merged run keeps its weakest member's confidence.
                    confidence = min(last.confidence, span.confidence),
                )
            } else {
                merged += span
            }
        }
        // Order does not matter here because merge sorts the result again.
        return others + merged
    }

    private fun adjacentSameCategory(last: DetectedSpan, span: DetectedSpan, text: String): Boolean {
        // Overlapping model spans are not merged here; overlap resolution in merge decides between
        // them.
        if (last.category != span.category || last.end > span.start) return false
        // An empty gap counts as blank, so directly touching spans merge too.
        return text.substring(last.end, span.start).isBlank()
    }

    companion object {
        /**
         * A bare amount — thousands groups with an optional 1–2 digit decimal
         * ("100.000", "1,234,567.89", optionally with a currency symbol), or a number
         * with a 1–2 digit decimal ("10.50").
         */
        private val PLAIN_AMOUNT =
            Regex("""^\p{Sc}?\s?\d{1,3}(?:[,.'\u00A0 ]\d{3})+(?:[.,]\d{1,2})?$|^\p{Sc}?\s?\d+[.,]\d{1,2}$""")

        /** A 1–2 digit decimal tail directly following a span. */
        private val DECIMAL_TAIL = Regex("""^[.,]\d{1,2}(?!\d)""")

        /** File extensions that mark a bare document reference. */
        private const val DOCUMENT_EXTENSIONS =
            """md|markdown|txt|pdf|docx?|rtf|odt|pptx?|xlsx?|csv|tsv|html?|epub|json|xml"""

        /** A bare number followed by a file extension — a document reference, not an address. */
        private val BARE_FILE_NAME = Regex(
            """^\p{N}[\p{N} _.\-()]*\.(?:$DOCUMENT_EXTENSIONS)$""",
            RegexOption.IGNORE_CASE,
        )

        /** Cue words that mark a following date as a birthday. */
        private val BIRTH_WORDS = Regex(
            """(?i)(?:\bborn\b|birth|\bb-?day\b|\bd\.?o\.?b\b|\bgeboren\b|\bgeburts|\bn\u00e9(?:e)?\b|\bnacimiento\b)""",
        )
        private const val BIRTH_WINDOW = 40

        /**
         * Leading and trailing whitespace is ignored, so " € 1.234,56 " counts as an amount.
         */
        fun isPlainAmount(surface: String): Boolean =
            PLAIN_AMOUNT.matches(surface.trim())

        /** A span whose text is really a money amount. */
        private fun isMoney(span: DetectedSpan, text: String): Boolean {
            val end = min(span.end, text.length)
            val surface = text.substring(span.start, end)
            if (isPlainAmount(surface)) return true
            // A digit-only span followed by a decimal tail is a cut-off amount.
            if (surface.isNotEmpty() && surface.all { it.isDigit() } &&
                DECIMAL_TAIL.containsMatchIn(text.substring(end))
            ) return true
            return false
        }

        /** A URL span that is only a bare document file name. */
        private fun isBareFileName(span: DetectedSpan, text: String): Boolean =
            span.category == PiiCategory.URL &&
                BARE_FILE_NAME.matches(text.substring(span.start, min(span.end, text.length)).trim())

        /** Characters that separate table cells or lines — a span must never swallow one. */
        fun crossesCell(c: Char): Boolean = c == '|' || c == '\n' || c == '\r'

        /** True when a birth cue word occurs within [BIRTH_WINDOW] characters before [start]. */
        fun birthContext(text: String, start: Int): Boolean {
            // Near the start of the text the window is shorter than BIRTH_WINDOW.
            val from = max(0, start - BIRTH_WINDOW)
            return BIRTH_WORDS.containsMatchIn(text.substring(from, start))
        }

        fun isNeverHiddenDate(category: PiiCategory, surface: String): Boolean =
            category == PiiCategory.DATE
    }
}
