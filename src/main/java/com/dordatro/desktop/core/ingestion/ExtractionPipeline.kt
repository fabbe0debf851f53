package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Materialization of extracted documents: canonical block text plus
 * chunk drafts, with chunker failure mapped to the document domain error.
 */
class ExtractionPipeline(
    private val extractors: List<DocumentExtractor>,
    private val chunker: DocumentChunker,
) {

    /**
     * A null extension, or one no extractor supports, raises UnsupportedFileType; when several
     * extractors support it, the first in list order is used.
     */
    fun extractorFor(extension: String?): DocumentExtractor =
        extension?.let { ext -> extractors.firstOrNull { it.supports(ext) } }
            ?: throw DocumentException(DocumentError.UnsupportedFileType)

    fun extract(extractor: DocumentExtractor, source: Path): CanonicalDocument = extractor.extract(source)

    fun materialize(canonical: CanonicalDocument): MaterializedContent {
        val canonicalText = canonical.blocks.joinToString(BLOCK_SEPARATOR) { it.text }
        val drafts = chunkOrFail(canonical)
        // Zero chunks means nothing to index, so the document is refused rather than returned as
        // empty content.
        if (drafts.isEmpty()) throw DocumentException(DocumentError.NoExtractableText)
        return MaterializedContent(canonicalText, drafts)
    }

    /** Maps chunker failures to the document domain error; cancellation passes through. */
    private fun chunkOrFail(canonical: CanonicalDocument): List<ChunkDraft> =
        try {
            chunker.chunk(canonical)
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so it must be rethrown before the
            // generic catch or cancellation would surface as ChunkingFailed.
            throw e
        } catch (e: Exception) {
            throw DocumentException(DocumentError.ChunkingFailed, e)
        }

    private companion object {
        // Blank line between blocks in the canonical text.
        const val BLOCK_SEPARATOR = "\n\n"
    }
}
