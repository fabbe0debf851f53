package com.dordatro.desktop.core.ingestion.extract

/** One extracted PDF text line with its attributes and whether a paragraph break precedes it. */
internal data class PdfLine(
    val text: String,
    val attributes: LineAttributes,
    val paragraphBreakBefore: Boolean,
)
