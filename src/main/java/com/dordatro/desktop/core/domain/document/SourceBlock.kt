/*
 * Extracted text with its anchor, heading path, OCR flag and optional rows.
 */
package com.dordatro.desktop.core.domain.document

data class SourceBlock(
    val text: String,
    val anchor: SourceAnchor,
    val headingPath: List<String>,
    val ocr: Boolean = false,
    val rows: IntRange? = null,
)
