package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.TextNormalizer

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.file.Path

import javax.swing.text.DefaultStyledDocument
import javax.swing.text.rtf.RTFEditorKit

/**
 * RTF extractor backed by Swing's built-in [RTFEditorKit], a pure-JVM RTF reader.
 *
 * Paragraph anchors are taken from the parsed paragraph structure (ordinal + 1), not
 * from raw RTF markup tokens, so the extracted text never carries `\par` / `\fs24`
 * control words.
 */
class RtfDocumentExtractor : DocumentExtractor {

    override val id: String = "rtf"
    override val version: Int = 1
    override val supportedTypes: Set<SupportedDocumentType> = setOf(SupportedDocumentType.RTF)

    override fun extract(source: Path): CanonicalDocument {
        val bytes = readSourceBytes(source)
        // Only the real `{\rtf` header identifies RTF; a leading BOM or plain text is
        // not RTF and is rejected here before it reaches the RTFEditorKit parser.
        if (!bytes.startsWithAscii(RTF_MAGIC)) throw DocumentException(DocumentError.ExtractionFailed)
        val styled = DefaultStyledDocument()
        try {
            // Parses from the bytes already held in memory, inserting at position 0 of the fresh,
            // empty document.
            RTFEditorKit().read(ByteArrayInputStream(bytes), styled, 0)
        } catch (e: IOException) {
            // Corrupt RTF.
            throw DocumentException(DocumentError.ExtractionFailed, e)
        } catch (e: javax.swing.text.BadLocationException) {
            // Mapped to the same typed failure as corrupt input, so callers only ever see one
            // error kind from parsing.
            throw DocumentException(DocumentError.ExtractionFailed, e)
        } catch (e: RuntimeException) {
            // RTFEditorKit is a lenient parser but may surface other runtime faults on
            // malformed input; none may escape the typed contract.
            throw DocumentException(DocumentError.ExtractionFailed, e)
        }

        val blocks = paragraphs(styled)
        // Reached when every paragraph normalizes to blank, for example an RTF stream that holds
        // only control groups.
        if (blocks.isEmpty()) throw DocumentException(DocumentError.NoExtractableText) // empty result
        return CanonicalDocument(blocks)
    }

    private fun paragraphs(document: DefaultStyledDocument): List<SourceBlock> {
        val rootElement = document.defaultRootElement
        val out = mutableListOf<SourceBlock>()
        // Each child of the default root element is one paragraph, and its text range ends with
        // the paragraph's newline, which the trim below removes.
        for (i in 0 until rootElement.elementCount) {
            val paragraph = rootElement.getElement(i)
            val text = try {
                document.getText(
                    paragraph.startOffset,
                    paragraph.endOffset - paragraph.startOffset,
                )
            } catch (e: javax.swing.text.BadLocationException) {
                throw DocumentException(DocumentError.ExtractionFailed, e)
            }
            val cleaned = TextNormalizer.normalize(text).trim()
            // Skipped blanks take no ordinal, so paragraphs "A", "", "B" get ordinals 1 and 2.
            if (cleaned.isEmpty()) continue
            // Paragraph ordinal discovered from document order, never a markup token.
            val ordinal = out.size + 1
            out += SourceBlock(cleaned, SourceAnchor.ParagraphAnchor(ordinal, ordinal), emptyList())
        }
        return out
    }

    /** True when the bytes begin with the ASCII characters of [prefix]. */
    private fun ByteArray.startsWithAscii(prefix: String): Boolean =
        size >= prefix.length && prefix.indices.all { this[it] == prefix[it].code.toByte() }

    private companion object {
        /** ASCII prefix every real RTF stream begins with. */
        // The escaped raw form keeps the literal 5 chars `{`, `\`, `r`, `t`, `f`.
        const val RTF_MAGIC = "{\\rtf"
    }
}
