/*
 * Locates a block within its source, as a PDF page and block index, a markdown line range, or a
 * paragraph range. A `when` over the sealed interface must handle all three.
 */
package com.dordatro.desktop.core.domain.document

sealed interface SourceAnchor {
    data class PdfAnchor(
        val pageNumber: Int,
        val blockIndex: Int,
    ) : SourceAnchor

    data class MarkdownAnchor(
        val lineStart: Int,
        val lineEnd: Int,
    ) : SourceAnchor

    data class ParagraphAnchor(
        val paragraphStart: Int,
        val paragraphEnd: Int,
    ) : SourceAnchor
}
