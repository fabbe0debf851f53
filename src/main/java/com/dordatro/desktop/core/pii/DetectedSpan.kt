package com.dordatro.desktop.core.pii

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind

/**
 * A candidate personal-data match found by one detector in one piece of text: a
 * Kotlin character range into the text it came from, what kind of data it appears
 * to be, how confident that detector is, and which detector said so.
 *
 * The range is `start` inclusive, `end` exclusive, in UTF-16 code units — the same
 * indexing Kotlin's `String` and `subSequence` use.
 *
 * The span does not hold the matched text. A consumer that wants it slices the
 * original text using the range here (see [surface]).
 */
@StabilityInferred(parameters = 1)
data class DetectedSpan(
    val start: Int,
    val end: Int,
    val category: PiiCategory,
    /** Detector-reported confidence. Higher means more likely. */
    val confidence: Double,
    /** Which class of detector produced the span. */
    val detector: PiiDetectorKind,
    /** Identifies the detector that produced the span. */
    val detectorId: String,
    /** Version of the detector that produced the span. */
    val detectorVersion: String,
) {
    /**
     * Empty spans are rejected with IllegalArgumentException. The end is not checked against any
     * text, so surface throws if the text is shorter than end.
     */
    init {
        require(start >= 0 && end > start) { "a span must cover at least one character" }
    }

    /**
     * Always at least 1, because of the check above; for example, start 3 and end 7 give length 4.
     */
    val length: Int get() = end - start

    /** Whether this span and [other] cover any of the same characters. */
    fun overlaps(other: DetectedSpan): Boolean = start < other.end && other.start < end

    /** The matched text, sliced out of [text] using this span's range. */
    fun surface(text: String): String = text.substring(start, end)
}
