package com.dordatro.desktop.core.database.mapping

import com.dordatro.desktop.core.domain.document.SourceAnchor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Turns the [SourceAnchor] sealed hierarchy into a (type, data) string pair: a short
 * discriminator string plus a JSON blob of the case's primitives. The DTOs are private.
 */
object AnchorSerialization {

    /**
     * decode matches stored type strings against these values, so renaming one makes rows written
     * with the old string throw.
     */
    const val TYPE_PDF = "pdf"
    const val TYPE_MARKDOWN = "markdown"
    const val TYPE_PARAGRAPH = "paragraph"

    private val json = Json { encodeDefaults = true }

    /** The type discriminator for this anchor. */
    fun encodeType(anchor: SourceAnchor): String = when (anchor) {
        is SourceAnchor.PdfAnchor -> TYPE_PDF
        is SourceAnchor.MarkdownAnchor -> TYPE_MARKDOWN
        is SourceAnchor.ParagraphAnchor -> TYPE_PARAGRAPH
    }

    /** The JSON data for this anchor. */
    fun encodeData(anchor: SourceAnchor): String = when (anchor) {
        is SourceAnchor.PdfAnchor ->
            json.encodeToString(PdfAnchorDto(anchor.pageNumber, anchor.blockIndex))
        is SourceAnchor.MarkdownAnchor ->
            json.encodeToString(MarkdownAnchorDto(anchor.lineStart, anchor.lineEnd))
        is SourceAnchor.ParagraphAnchor ->
            json.encodeToString(ParagraphAnchorDto(anchor.paragraphStart, anchor.paragraphEnd))
    }

    /** Rebuilds the anchor from its type discriminator and JSON data. */
    fun decode(type: String, data: String): SourceAnchor = when (type) {
        TYPE_PDF -> json.decodeFromString<PdfAnchorDto>(data)
            .let { SourceAnchor.PdfAnchor(it.pageNumber, it.blockIndex) }
        TYPE_MARKDOWN -> json.decodeFromString<MarkdownAnchorDto>(data)
            .let { SourceAnchor.MarkdownAnchor(it.lineStart, it.lineEnd) }
        TYPE_PARAGRAPH -> json.decodeFromString<ParagraphAnchorDto>(data)
            .let { SourceAnchor.ParagraphAnchor(it.paragraphStart, it.paragraphEnd) }
        else -> throw IllegalArgumentException("unknown anchor type: $type")
    }

    /**
     * Field names are the JSON keys. The default Json rejects unknown keys and missing fields, so
     * renaming, dropping or adding a field without a default breaks decoding of existing data.
     * PdfAnchor(3, 1) encodes as {"pageNumber":3,"blockIndex":1}.
     */
    @Serializable private data class PdfAnchorDto(val pageNumber: Int, val blockIndex: Int)

    @Serializable private data class MarkdownAnchorDto(val lineStart: Int, val lineEnd: Int)

    @Serializable private data class ParagraphAnchorDto(val paragraphStart: Int, val paragraphEnd: Int)
}
