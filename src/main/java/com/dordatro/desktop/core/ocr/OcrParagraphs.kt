package com.dordatro.desktop.core.ocr

import com.dordatro.desktop.core.ingestion.TextNormalizer

/**
 * Paragraph reconstruction for OCR output.
 *
 * Recognized lines become paragraphs by a single rule: a paragraph break
 * begins where the vertical gap between consecutive line boxes exceeds
 * [GAP_FACTOR] times the median line-box height. Within a paragraph, the
 * lines are joined with spaces.
 */
object OcrParagraphs {
    /** A vertical gap above this many line heights separates paragraphs. */
    const val GAP_FACTOR = 1.5

    /**
     * Build normalized paragraph strings from recognized [lines] of one page.
     * Lines below [minConfidence] are skipped; blank paragraphs are dropped.
     */
    fun build(lines: List<OcrLine>, minConfidence: Double): List<String> {
        val kept = lines
            .filter { it.confidence >= minConfidence && it.text.isNotBlank() }
            .sortedBy { it.top }
        if (kept.isEmpty()) return emptyList()

        val sortedHeights = kept.map { it.height }.sorted()
        // Upper median: heights [10, 12, 20, 30] give 20 and a threshold of 30. The floor of 1
        // stops zero heights from turning every positive gap into a break.
        val median = sortedHeights[sortedHeights.size / 2].coerceAtLeast(1)
        val gapThreshold = median * GAP_FACTOR

        val paragraphs = mutableListOf<String>()
        val current = StringBuilder()
        var previous: OcrLine? = null
        for (line in kept) {
            // Overlapping boxes give a negative gap and never start a paragraph.
            val gap = previous?.let { line.top - (it.top + it.height) } ?: 0
            if (previous != null && gap > gapThreshold) {
                paragraphs.add(current.toString())
                current.setLength(0)
            }
            if (current.isNotEmpty()) current.append(' ')
            current.append(line.text.trim())
            previous = line
        }
        // Flush the last paragraph.
        paragraphs.add(current.toString())
        return paragraphs
            .map(TextNormalizer::normalize)
            .filter { it.isNotBlank() }
    }
}
