/*
 * Decodes the file's bytes, splits the text into lines and groups each run of non-blank lines into
 * one normalized block. Each block is anchored by its 1-based first and last line numbers, and a
 * file with no blocks raises an error instead of returning an empty document.
 */
package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.TextNormalizer

import java.nio.file.Path

/** Extracts a plain-text document into blocks split at blank-line paragraph boundaries. */
class PlainTextDocumentExtractor : DocumentExtractor {
    override val id = "plaintext"
    override val version = 1
    override val supportedTypes = setOf(SupportedDocumentType.PLAIN_TEXT)

    override fun extract(source: Path): CanonicalDocument {
        val text = TextDecoding.decodeStrict(readSourceBytes(source))
        val blocks = paragraphs(text.lines())
        // An empty or all-blank file produces no blocks.
        if (blocks.isEmpty()) throw DocumentException(DocumentError.NoExtractableText)
        return CanonicalDocument(blocks = blocks)
    }

    private fun paragraphs(lines: List<String>): List<SourceBlock> {
        val blocks = mutableListOf<SourceBlock>()
        val current = mutableListOf<String>()
        // Line numbers are 1-based, so startLine is the first non-blank line of the current
        // paragraph.
        var startLine = -1
        var lineNo = 0

        fun flush(endLine: Int) {
            if (current.isEmpty()) return
            val text = TextNormalizer.normalize(current.joinToString("\n"))
            // A paragraph that normalizes to blank is dropped, but current is still cleared.
            if (text.isNotBlank()) {
                blocks.add(
                    SourceBlock(
                        text = text,
                        anchor = SourceAnchor.MarkdownAnchor(lineStart = startLine, lineEnd = endLine),
                        headingPath = emptyList(),
                    ),
                )
            }
            current.clear()
        }

        for (line in lines) {
            lineNo++
            if (line.isBlank()) {
                // For lines "a", "b", "", "c", the blank third line closes block 1–2, and the
                // final flush produces block 4–4.
                flush(lineNo - 1)
                continue
            }
            if (current.isEmpty()) startLine = lineNo
            current.add(line)
        }
        // If the last line was blank, current is already empty and nothing is added.
        flush(lines.size)
        return blocks
    }
}
