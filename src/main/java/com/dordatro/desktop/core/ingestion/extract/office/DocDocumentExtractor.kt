/*
 * Reads a legacy Word binary file with Apache POI and turns each non-blank paragraph, normalised
 * and trimmed, into a SourceBlock in document order. OfficeSupport is configured from the
 * ingestion settings at construction, and reading errors are translated into DocumentException.
 */
package com.dordatro.desktop.core.ingestion.extract.office

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.ingestion.TextNormalizer
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.settings.IngestionConfig
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.hwpf.extractor.WordExtractor

/** Legacy `.doc` extraction — paragraph text, in document order. */
class DocDocumentExtractor(config: IngestionConfig) : DocumentExtractor {

    /**
     * Runs on every construction, so the configuration is applied before any extract call.
     */
    init {
        OfficeSupport.configure(config)
    }

    override val id: String = "doc"
    override val version: Int = 1
    override val supportedTypes: Set<SupportedDocumentType> = setOf(SupportedDocumentType.DOC)

    override fun extract(source: Path): CanonicalDocument {
        try {
            val blocks = mutableListOf<SourceBlock>()
            // Both the stream and the HWPF document are closed by use, the document first.
            Files.newInputStream(source).use { stream ->
                HWPFDocument(stream).use { document ->
                    WordExtractor(document).paragraphText.forEach { raw ->
                        val text = TextNormalizer.normalize(raw).trim()
                        if (text.isNotEmpty()) {
                            // Both anchor numbers count only kept paragraphs: raw paragraphs "A",
                            // blank, "B" give anchors 1 and 2.
                            blocks += SourceBlock(text, SourceAnchor.ParagraphAnchor(blocks.size + 1, blocks.size + 1), emptyList())
                        }
                    }
                }
            }
            return OfficeSupport.requireText(CanonicalDocument(blocks))
        } catch (cause: DocumentException) {
            throw cause
        } catch (cause: IOException) {
            throw OfficeSupport.translate(cause)
        } catch (cause: RuntimeException) {
            throw OfficeSupport.translate(cause)
        } catch (cause: OutOfMemoryError) {
            throw DocumentException(DocumentError.ResourceLimitExceeded, cause)
        }
    }
}
