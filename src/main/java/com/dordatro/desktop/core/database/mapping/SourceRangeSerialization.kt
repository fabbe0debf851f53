/*
 * Turns a SourceRange into two strings, a variant tag and a JSON text of its bounds, and rebuilds
 * the range from them. encodeType and encodeData are separate calls on the same range, and their
 * results must be stored as a pair, because decode uses the tag to pick the data class it parses
 * the text with. Each variant has its own private data class.
 */
package com.dordatro.desktop.core.database.mapping

import com.dordatro.desktop.core.search.assemble.PageKind
import com.dordatro.desktop.core.search.assemble.SourceRange
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Serializes a [SourceRange] as a variant discriminator (see [encodeType]) plus a small JSON
 * blob holding the variant-specific fields (see [encodeData]); [decode] reverses both.
 */
object SourceRangeSerialization {

    /**
     * decode matches these exact values, so renaming one makes ranges already stored under the old
     * value throw on decode.
     */
    const val TYPE_PDF_PAGES = "pdf_pages"
    const val TYPE_MARKDOWN_LINES = "markdown_lines"
    const val TYPE_PARAGRAPHS = "paragraphs"

    fun encodeType(range: SourceRange): String = when (range) {
        is SourceRange.PdfPages -> TYPE_PDF_PAGES
        is SourceRange.MarkdownLines -> TYPE_MARKDOWN_LINES
        is SourceRange.Paragraphs -> TYPE_PARAGRAPHS
    }

    /**
     * For example, PdfPages(3, 5, PAGE) encodes as {"firstPage":3,"lastPage":5,"kind":"PAGE"},
     * with kind stored by enum name.
     */
    fun encodeData(range: SourceRange): String = when (range) {
        is SourceRange.PdfPages -> json.encodeToString(
            PdfPagesDto.serializer(),
            PdfPagesDto(range.firstPage, range.lastPage, range.kind.name),
        )
        is SourceRange.MarkdownLines -> json.encodeToString(
            MarkdownLinesDto.serializer(),
            MarkdownLinesDto(range.firstLine, range.lastLine),
        )
        is SourceRange.Paragraphs -> json.encodeToString(
            ParagraphsDto.serializer(),
            ParagraphsDto(range.firstParagraph, range.lastParagraph),
        )
    }

    /**
     * A tag and data from different variants fail in the JSON decoder, because the expected fields
     * are absent.
     */
    fun decode(type: String, data: String): SourceRange = when (type) {
        // Older data without a kind field still parses, because PdfPagesDto defaults kind to
        // "PAGE".
        TYPE_PDF_PAGES -> json.decodeFromString(PdfPagesDto.serializer(), data)
            .let { SourceRange.PdfPages(it.firstPage, it.lastPage, pageKind(it.kind)) }
        TYPE_MARKDOWN_LINES -> json.decodeFromString(MarkdownLinesDto.serializer(), data)
            .let { SourceRange.MarkdownLines(it.firstLine, it.lastLine) }
        TYPE_PARAGRAPHS -> json.decodeFromString(ParagraphsDto.serializer(), data)
            .let { SourceRange.Paragraphs(it.firstParagraph, it.lastParagraph) }
        else -> throw IllegalArgumentException("unknown source range type: $type")
    }

    /**
     * With encodeDefaults on, kind is written even when it equals its default.
     */
    private val json = Json { encodeDefaults = true }

    // Unknown kind names fall back to PAGE.
    private fun pageKind(name: String): PageKind =
        PageKind.entries.firstOrNull { it.name == name } ?: PageKind.PAGE

    @Serializable
    private data class PdfPagesDto(
        val firstPage: Int,
        val lastPage: Int,
        val kind: String = "PAGE",
    )

    @Serializable
    private data class MarkdownLinesDto(val firstLine: Int, val lastLine: Int)

    @Serializable
    private data class ParagraphsDto(val firstParagraph: Int, val lastParagraph: Int)
}
