package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind

/**
 * Decodes per-token BIO labels into record-relative [DetectedSpan]s:
 * contiguous same-class pieces merge into one span scored by the mean of
 * their scores, and boundaries settle against [SpanEdges] when the record
 * text is given.
 *
 * This decoder applies no score threshold of its own.
 */
class BioSpanDecoder(
    private val labels: PiiLabelMap,
    private val detectorId: String,
    private val detectorVersion: String,
) {
    fun decode(
        units: List<LabeledUnit>,
        text: String? = null,
    ): List<DetectedSpan> {
        val out = mutableListOf<DetectedSpan>()
        var entity: String? = null
        var start = 0
        var end = 0
        var scoreSum = 0.0
        var scoreCount = 0

        fun close() {
            val e = entity ?: return
            val category = labels.category(e)
            // Settle boundaries against the record text. Without a record,
            // fall back to the raw offsets.
            val settled =
                if (text != null) {
                    SpanEdges.settle(start, end, text)
                } else {
                    start until end
                }
            // Spans are dropped when the class has no category or settling rejects or empties
            // them.
            if (category != null && settled != null && !settled.isEmpty()) {
                out +=
                    DetectedSpan(
                        start = settled.first,
                        end = settled.last + 1,
                        category = category,
                        confidence = scoreSum / scoreCount,
                        detector = PiiDetectorKind.MODEL,
                        detectorId = detectorId,
                        detectorVersion = detectorVersion,
                    )
            }
            entity = null
            scoreSum = 0.0
            scoreCount = 0
        }

        for (unit in units) {
            // A label without '-' is treated as outside ("O") and has class "".
            val prefix = unit.label.substringBefore('-', "O")
            val entityClass = unit.label.substringAfter('-', "")
            when {
                // An I- piece that does not continue the open class starts a new span instead of
                // being dropped.
                prefix == "B" || (prefix == "I" && entity != entityClass) -> {
                    close()
                    entity = entityClass
                    start = unit.start
                    end = unit.end
                    scoreSum = unit.score
                    scoreCount = 1
                }
                prefix == "I" -> {
                    // The end moves to this piece, so any text between pieces joins the span.
                    end = unit.end
                    scoreSum += unit.score
                    scoreCount++
                }
                else -> close()
            }
        }
        // Flushes a span that runs to the last unit.
        close()
        return out
    }
}
