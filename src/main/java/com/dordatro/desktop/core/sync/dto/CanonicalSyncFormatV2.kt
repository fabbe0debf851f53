/*
 * Converts a CanonicalDocument to and from a serializable form and UTF-8 JSON bytes.
 * fromCanonicalDocument flattens each block's anchor into a type and data pair and its row range
 * into two ends. toCanonicalDocument rebuilds both, and canonicalText joins the block texts. The
 * round trip holds only while AnchorSerialization.decode reads back what encodeType and encodeData
 * write.
 */
package com.dordatro.desktop.core.sync.dto

import com.dordatro.desktop.core.database.mapping.AnchorSerialization
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.PageExtraction
import com.dordatro.desktop.core.domain.document.SourceBlock
import kotlinx.serialization.Serializable

/**
 * The canonical-text blob of a document version and the stored `canonical_blocks`: every block of
 * the [CanonicalDocument] with its anchor as a (type, data) pair, plus the per-page extractions.
 */
@Serializable
data class CanonicalSyncFormatV2(
    val formatVersion: Int = FORMAT_VERSION,
    val blocks: List<CanonicalBlockV1>,
    val pages: List<PageExtractionV1>? = null,
) {
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    /**
     * Rows come back only when both ends are stored: rowStart 3 and rowEnd 7 give 3..7, and a
     * missing end gives no range. A null pages list stays null, distinct from an empty one.
     */
    fun toCanonicalDocument(): CanonicalDocument = CanonicalDocument(
        blocks = blocks.map { block ->
            SourceBlock(
                text = block.text,
                anchor = AnchorSerialization.decode(block.anchorType, block.anchorData),
                headingPath = block.headingPath,
                ocr = block.ocr,
                rows = if (block.rowStart != null && block.rowEnd != null) block.rowStart..block.rowEnd else null,
            )
        },
        pages = pages?.map { PageExtraction(it.pageNumber, it.hasText, it.hasImages, it.failed, it.label) },
    )

    /** The canonical text: the block texts joined the way import joins them. */
    fun canonicalText(): String = blocks.joinToString(BLOCK_SEPARATOR) { it.text }

    companion object {
        /**
         * Written into every payload built here, since the constructor defaults formatVersion to
         * it.
         */
        const val FORMAT_VERSION = 2
        /**
         * Blocks "A" and "B" give "A\n\nB"; changing this changes the canonical text built for
         * every document.
         */
        private const val BLOCK_SEPARATOR = "\n\n"

        fun fromCanonicalDocument(document: CanonicalDocument): CanonicalSyncFormatV2 = CanonicalSyncFormatV2(
            blocks = document.blocks.map { block ->
                CanonicalBlockV1(
                    text = block.text,
                    headingPath = block.headingPath,
                    anchorType = AnchorSerialization.encodeType(block.anchor),
                    anchorData = AnchorSerialization.encodeData(block.anchor),
                    ocr = block.ocr,
                    rowStart = block.rows?.first,
                    rowEnd = block.rows?.last,
                )
            },
            pages = document.pages?.map { PageExtractionV1(it.pageNumber, it.hasText, it.hasImages, it.failed, it.label) },
        )

        /**
         * A payload without a pages field decodes with pages null, through the field's default.
         */
        fun decode(payload: ByteArray): CanonicalSyncFormatV2 =
            codec.decodeFromString(serializer(), payload.decodeToString())
    }
}
