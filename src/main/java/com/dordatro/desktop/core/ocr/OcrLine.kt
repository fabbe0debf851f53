package com.dordatro.desktop.core.ocr

/**
 * One recognized text line with the geometry [OcrParagraphs] needs to
 * reconstruct paragraph breaks: vertical position [top] (top edge of the
 * line's line box) and [height].
 */
data class OcrLine(
    val text: String,
    val confidence: Double,
    val top: Int,
    val height: Int,
)
