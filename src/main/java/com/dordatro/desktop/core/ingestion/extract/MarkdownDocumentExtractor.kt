/*
 * Turns a Markdown file into a CanonicalDocument. The file's raw bytes are read, decoded as text
 * and split into lines, then passed to a new MarkdownParser. The parser's blocks become the
 * document unless none of them holds any visible text.
 */
package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import java.nio.file.Path

/**
 * Extracts Markdown text files into a canonical document, reading the whole
 * file through a strict decoder before parsing.
 */
class MarkdownDocumentExtractor : DocumentExtractor {
    override val id: String = "markdown"

    override val version: Int = 1

    override val supportedTypes: Set<SupportedDocumentType> =
        setOf(SupportedDocumentType.MARKDOWN)

    override fun extract(source: Path): CanonicalDocument {
        val bytes = readSourceBytes(source)
        val text = TextDecoding.decodeStrict(bytes)
        val blocks = MarkdownParser(text.lines()).parse()
        // `all` on an empty list is true, so a file that yields no blocks is rejected the same way
        // as one whose blocks are all blank.
        if (blocks.all { it.text.isBlank() }) {
            throw DocumentException(DocumentError.NoExtractableText)
        }
        return CanonicalDocument(blocks)
    }

    private companion object {
        val SUPPORTED_EXTENSIONS: Set<String> = setOf("md", "markdown")
    }
}
