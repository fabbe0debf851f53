package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.TextNormalizer
import java.nio.file.Path

/**
 * Flattens CSV/TSV into retrievable prose without storing cell structure:
 * the header row becomes its own block (and every block carries the rendered
 * header as its heading path), and every [rowsPerBlock] rows become one
 * textual block (cells joined by " | ") anchored to their physical line range.
 */
class DelimitedTextDocumentExtractor(
    private val rowsPerBlock: Int,
) : DocumentExtractor {

    init {
        require(rowsPerBlock >= 1) { "rowsPerBlock must be positive" }
    }

    override val id = "delimited"
    override val version = 1
    override val supportedTypes = setOf(SupportedDocumentType.CSV, SupportedDocumentType.TSV)

    override fun extract(source: Path): CanonicalDocument {
        val extension = source.fileName.toString().substringAfterLast('.').lowercase()
        // getValue throws for any extension other than csv or tsv. The match ignores case.
        val delimiter = DELIMITERS.getValue(extension)
        val text = TextDecoding.decodeStrict(readSourceBytes(source))
        // Blank physical lines produce placeholder rows to keep the reader
        // spec-faithful; they carry only blank cells and must not become
        // header rows, phantom records, or line-shifted anchors.
        val rows = DelimitedReader(text, delimiter).rows().filter { row -> row.cells.any { it.isNotBlank() } }
        // Rows that are entirely empty cells carry no extractable text.
        if (rows.isEmpty()) throw DocumentException(DocumentError.NoExtractableText)

        // The first non-blank row is always taken as the header, even if it holds data.
        val header = rows.first()
        val headingPath = listOf(renderRow(header.cells))
        // With rowsPerBlock 2 and 5 data rows, the blocks hold 2, 2 and 1 rows. Each anchor runs
        // from the group's first line to its last and includes any filtered blank lines between
        // them.
        val dataBlocks = rows.drop(1).chunked(rowsPerBlock).mapNotNull { group ->
            val text = TextNormalizer.normalize(group.joinToString("\n") { renderRow(it.cells) })
            if (text.isBlank()) {
                null // a row group of empty cells carries no extractable text
            } else {
                SourceBlock(
                    text = text,
                    anchor = SourceAnchor.MarkdownAnchor(group.first().lineStart, group.last().lineEnd),
                    headingPath = headingPath,
                )
            }
        }
        // The header block is always emitted first, so a header-only file still yields one block.
        val headerBlock = SourceBlock(
            text = TextNormalizer.normalize(renderRow(header.cells)),
            anchor = SourceAnchor.MarkdownAnchor(header.lineStart, header.lineEnd),
            headingPath = headingPath,
        )
        return CanonicalDocument(listOf(headerBlock) + dataBlocks)
    }

    /**
     * Trailing empty cells are dropped, so "a,b,," renders "a | b". Interior empty cells remain,
     * as in "a |  | c".
     */
    private fun renderRow(cells: List<String>): String =
        cells.map { it.trim() }.dropLastWhile { it.isEmpty() }.joinToString(CELL_SEPARATOR)

    private companion object {
        val DELIMITERS = mapOf("csv" to ',', "tsv" to '\t')

        const val CELL_SEPARATOR = " | "
    }
}
