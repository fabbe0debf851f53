/*
 * Reads an HTML file's bytes, has Jsoup parse them into a document, and hands that document to a
 * new HtmlBlockBuilder, whose blocks become the CanonicalDocument. Parse failures, whether
 * IOException or RuntimeException, are rethrown as ExtractionFailed with the cause kept, and a
 * page that yields only blank blocks raises NoExtractableText.
 */
package com.dordatro.desktop.core.ingestion.extract.html

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.ingestion.extract.readSourceBytes
import org.jsoup.Jsoup
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.file.Path

/**
 * Extracts HTML documents by element-aware block detection (Jsoup), delegating the walk to
 * [HtmlBlockBuilder].
 */
internal class HtmlDocumentExtractor : DocumentExtractor {
    override val id = "html"
    override val version = 1
    override val supportedTypes = setOf(SupportedDocumentType.HTML)

    /**
     * The builder is made with its defaults, so paragraph ordinals start at 1 and heading paths
     * carry no prefix.
     */
    override fun extract(source: Path): CanonicalDocument {
        val bytes = readSourceBytes(source)
        val document =
            try {
                // A null charset makes Jsoup detect the encoding from the bytes (byte-order mark
                // or meta charset) instead of assuming one.
                Jsoup.parse(ByteArrayInputStream(bytes), null, "")
            } catch (e: IOException) {
                throw DocumentException(DocumentError.ExtractionFailed, e)
            } catch (e: RuntimeException) {
                throw DocumentException(DocumentError.ExtractionFailed, e)
            }
        // A page whose blocks are all blank (or that has none) has nothing to index.
        val blocks = HtmlBlockBuilder().build(document).blocks
        if (blocks.all { it.text.isBlank() }) {
            throw DocumentException(DocumentError.NoExtractableText)
        }
        return CanonicalDocument(blocks)
    }

    private companion object {
        val EXTENSIONS = setOf("html", "htm")
    }
}
