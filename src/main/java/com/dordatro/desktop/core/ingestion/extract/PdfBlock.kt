package com.dordatro.desktop.core.ingestion.extract

/** Accumulates consecutive PDF lines that share one set of line attributes. */
internal class PdfBlock(
    val attributes: LineAttributes,
    private val builder: StringBuilder,
) {
    val text: String get() = builder.toString()

    fun appendLine(line: String) {
        // The newline is written before each appended line, so the text never ends with one; the
        // first line has to be in the builder already.
        builder.append('\n').append(line)
    }
}
