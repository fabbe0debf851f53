/*
 * Adds OCR-recognised paragraphs to PDF versions whose page units came out empty but contain
 * images, then rebuilds chunks, structure and search indexes for that version. enqueueAll asks the
 * extraction reports for such versions and queues one job per version, requeuing an existing job
 * only when it failed with OCR_UNAVAILABLE. run loads the version, the document and the stored
 * canonical blocks, renders and recognises the candidate pages, and appends the results as OCR
 * blocks. It then replaces the canonical content, re-indexes embedding and FTS, republishes the
 * text and calls onCompleted. Failures leave as KnowledgeJobException carrying a string code from
 * the companion object.
 */
package com.dordatro.desktop.core.ocr

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.data.knowledge.ExtractionReportRepository
import com.dordatro.desktop.core.data.knowledge.UnitRepository
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.ingestion.ChunkDraft
import com.dordatro.desktop.core.ingestion.DocumentIndexers
import com.dordatro.desktop.core.ingestion.ExtractionPipeline
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.ingestion.structure.StructureIdentity
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJob
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJobException
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJob
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStatus
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStore
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.OcrConfig
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Ergänzt PDF-Seiten ohne Text, aber mit Bildern, um per OCR erkannten Text.
 * Die erkannten Absätze werden an `canonical_blocks_json` angehängt; danach werden
 * neue Chunks erzeugt, Embedding- und FTS-Index aktualisiert und der Text neu publiziert.
 */
class OcrUnitJob(
    private val persistence: ImportPersistencePort,
    private val documents: DocumentRepository,
    private val units: UnitRepository,
    private val reports: ExtractionReportRepository,
    private val fileStore: ImportedFileStore,
    private val extraction: ExtractionPipeline,
    private val indexers: DocumentIndexers,
    private val engine: () -> OcrEngine?,
    private val config: OcrConfig,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) : KnowledgeJob {
    /**
     * Together with processorVersion, this is the key passed to the store when enqueuing, looking
     * up and requeuing jobs.
     */
    override val type: ProcessingJobType = ProcessingJobType.OCR_UNIT
    override val processorVersion: Int = PROCESSOR_VERSION

    /** Wird aufgerufen, nachdem OCR-Text und neue Chunks publiziert sind. */
    var onCompleted: suspend (DocumentVersionId) -> Unit = {}

    /** Reiht alle bereiten Versionen mit Bildseiten ohne Text an und liefert die Anzahl. */
    suspend fun enqueueAll(store: ProcessingJobStore): Int {
        // Counts both fresh enqueues and successful requeues.
        var enqueued = 0
        // Because of the short-circuit `||`, the retry check runs only when enqueue reports false,
        // for example when a job for this version already exists.
        reports.listReadyVersionsWithImagePagesWithoutText().forEach { versionId ->
            val added = store.enqueue(versionId, type, processorVersion) ||
                retryIfEngineWasMissing(store, versionId)
            if (added) enqueued++
        }
        // Logs only when at least one job was added, so runs with nothing to do stay silent.
        if (enqueued > 0) logger.info("ocr_enqueued", "count" to enqueued)
        return enqueued
    }

    /**
     * Ein nur an fehlender Engine gescheiterter Auftrag wird erneut angereiht;
     * alle anderen bestehenden Aufträge bleiben unverändert.
     */
    private suspend fun retryIfEngineWasMissing(
        store: ProcessingJobStore,
        versionId: DocumentVersionId,
    ): Boolean {
        // With no existing job there is nothing to requeue, so the version is not counted.
        val existing = store.get(versionId, type) ?: return false
        if (
            existing.status == ProcessingJobStatus.FAILED &&
            existing.failureCode == OCR_UNAVAILABLE
        ) {
            // The store's answer decides whether enqueueAll counts this version.
            return store.requeue(versionId, type, processorVersion)
        }
        return false
    }

    /**
     * Returning early counts as success: with no candidates, or with a non-PDF document, the
     * engine and the source file are never touched.
     */
    override suspend fun run(job: ProcessingJob) {
        val version = persistence.getVersion(job.documentVersionId)
            ?: throw KnowledgeJobException(VERSION_MISSING)
        val document = documents.getDocument(version.documentId)
            ?: throw KnowledgeJobException(DOCUMENT_MISSING)
        // Candidates are page units with EMPTY extraction and images, in page order. A unit
        // without a page number sorts first as 0 and still uses one slot of maxPagesPerVersion
        // before mapNotNull drops it.
        val candidates = units.getUnits(version.id)
            .filter {
                it.unitType == UnitType.PAGE &&
                    it.extractionMethod == ExtractionMethod.EMPTY &&
                    it.hasImages
            }
            .sortedBy { it.pageNumber ?: 0 }
        if (candidates.isEmpty()) return
        if (!document.originalExtension.equals("pdf", ignoreCase = true)) {
            // Nur PDFs werden per OCR verarbeitet.
            logger.info("ocr_skipped_format")
            return
        }
        // The file check runs before the engine lookup, so a missing file fails with
        // SOURCE_MISSING even when no engine is available.
        val source = managedSource(document, version)
        // The engine is fetched on every run, so one that becomes available later is used. Failing
        // here produces the code that enqueueAll retries.
        val ocr = engine() ?: throw KnowledgeJobException(OCR_UNAVAILABLE)
        // The stored blocks are needed because OCR blocks are appended to them rather than
        // replacing them.
        val stored = persistence.getCanonicalDocument(version.id)
            ?: throw KnowledgeJobException(BLOCKS_MISSING)
        val started = System.nanoTime()
        val ocrBlocks = recognisePages(ocr, source, candidates)
        logger.info(
            "ocr_pages_recognised",
            "candidatePages" to candidates.size,
            "paragraphs" to ocrBlocks.size,
            "millis" to (System.nanoTime() - started) / NANOS_PER_MILLI,
        )
        // If no paragraph was recognised, the stored content stays as it is and onCompleted is not
        // called.
        if (ocrBlocks.isEmpty()) return
        // OCR blocks follow all existing blocks, for example 40 stored plus 3 recognised gives 43,
        // and the page list is kept unchanged.
        val canonical = CanonicalDocument(
            blocks = stored.blocks + ocrBlocks,
            pages = stored.pages,
        )
        replaceAndRepublish(document, version, canonical)
        // Reached only when replacement, indexing and republishing finished without throwing.
        onCompleted(version.id)
    }

    /** Liefert den Pfad der importierten PDF-Datei; andere Formate und fehlende Dateien scheitern. */
    private suspend fun managedSource(document: Document, version: DocumentVersion): Path {
        if (!document.originalExtension.equals("pdf", ignoreCase = true)) {
            throw KnowledgeJobException(UNSUPPORTED_FORMAT)
        }
        val exists = withContext(ioDispatcher) { fileStore.exists(version.importedRelativePath) }
        if (!exists) throw KnowledgeJobException(SOURCE_MISSING)
        return fileStore.resolve(version.importedRelativePath)
    }

    /**
     * Erkennt höchstens `maxPagesPerVersion` Kandidatenseiten, die im PDF existieren;
     * OCR-Fehler werden zu Fehlercodes des Auftrags.
     */
    private fun recognisePages(
        ocr: OcrEngine,
        source: Path,
        candidates: List<AddressableUnit>,
    ): List<SourceBlock> = try {
        // `use` closes the renderer even when recognition throws. Page numbers outside
        // 1..pageCount are skipped, so page 12 of a 10-page PDF yields nothing. Only OcrException
        // is mapped to a job code; other exceptions pass through unchanged.
        PdfPageRenderer.open(source).use { renderer ->
            candidates
                .take(config.maxPagesPerVersion)
                .mapNotNull { it.pageNumber }
                .filter { it in 1..renderer.pageCount }
                .flatMap { page -> recognisePage(ocr, renderer, page) }
        }
    } catch (e: OcrException) {
        throw KnowledgeJobException(codeFor(e.error), cause = e)
    }

    /** Rendert eine Seite und macht aus jedem erkannten Absatz einen OCR-Block. */
    private fun recognisePage(
        ocr: OcrEngine,
        renderer: PdfPageRenderer,
        page: Int,
    ): List<SourceBlock> {
        // Each page is rendered at config.dpi before recognition, so the DPI setting affects every
        // page of the run.
        val lines = ocr.recognize(renderer.render(page, config.dpi))
        // The paragraph index comes from mapIndexed, so it starts at 0 on every page; page and
        // index together form the anchor.
        return OcrParagraphs.build(lines, config.minLineConfidence).mapIndexed { paragraph, text ->
            SourceBlock(
                text = text,
                anchor = SourceAnchor.PdfAnchor(page, paragraph),
                headingPath = emptyList(),
                ocr = true,
            )
        }
    }

    /**
     * Ersetzt den kanonischen Inhalt, indiziert Embedding und FTS neu und publiziert
     * den Text erneut.
     */
    private suspend fun replaceAndRepublish(
        document: Document,
        version: DocumentVersion,
        canonical: CanonicalDocument,
    ) {
        // Materialisation runs on the IO dispatcher and yields the canonical text and the chunk
        // drafts that chunks and structure links are built from.
        val content = withContext(ioDispatcher) { extraction.materialize(canonical) }
        val structure = StructureBuilder.build(
            canonical,
            StructureIdentity(document.brainId, document.id, version.id),
        )
        // Chunks get fresh random ids on every run, so earlier chunk ids of this version are not
        // reused.
        val chunks = chunksFrom(content.chunkDrafts, document, version.id)
        try {
            // Content is replaced before indexing so that both indexers read the new chunks.
            // Republishing comes last, after both indexes are updated.
            persistence.replaceCanonicalContent(
                version.id,
                content.canonicalText,
                canonical,
                chunks,
                structure,
                StructureBuilder.chunkLinks(structure, chunks, content.chunkDrafts),
            )
            indexers.embedding.indexDocumentVersion(version.id)
            indexers.fts.indexDocumentVersion(version.id)
            persistence.republishCanonicalText(
                document.id,
                version.id,
                indexers.embeddingModelId,
            )
        } catch (e: DocumentException) {
            // A DocumentException becomes a job failure that keeps its error code. Other
            // exceptions from the indexers propagate unchanged.
            throw KnowledgeJobException(e.error.code, cause = e)
        }
    }

    /**
     * Maps each draft one-to-one, copying its fields and adding a new id plus the document,
     * version and brain ids.
     */
    private fun chunksFrom(
        drafts: List<ChunkDraft>,
        document: Document,
        versionId: DocumentVersionId,
    ): List<DocumentChunk> = drafts.map {
        DocumentChunk(
            id = DocumentChunkId.random(),
            documentId = document.id,
            documentVersionId = versionId,
            brainId = document.brainId,
            chunkIndex = it.chunkIndex,
            text = it.text,
            headingPath = it.headingPath,
            startAnchor = it.startAnchor,
            endAnchor = it.endAnchor,
            characterCount = it.characterCount,
        )
    }

    /** Fehlercodes und Grenzwerte der OCR-Komponente. */
    companion object {
        /**
         * Passed to enqueue and requeue as the job's processor version.
         */
        const val PROCESSOR_VERSION = 1

        /** Fehlercode bei fehlender Engine; solche Aufträge werden in [enqueueAll] erneut angereiht. */
        const val OCR_UNAVAILABLE = "OCR_UNAVAILABLE"

        /**
         * Job code for OcrError.CORRUPT, mapped in codeFor.
         */
        const val OCR_ASSET_CORRUPT = "OCR_ASSET_CORRUPT"

        /**
         * Job code for OcrError.FAILED, mapped in codeFor.
         */
        const val OCR_FAILED = "OCR_FAILED"

        /** Der Worker verarbeitet ausschließlich PDF. */
        const val UNSUPPORTED_FORMAT = "OCR_UNSUPPORTED_FORMAT"

        /**
         * Thrown by managedSource when the imported file is not in the file store.
         */
        const val SOURCE_MISSING = "SOURCE_MISSING"

        /**
         * Used when the version, the document or its canonical blocks cannot be loaded at the
         * start of run.
         */
        private const val VERSION_MISSING = "VERSION_MISSING"
        private const val DOCUMENT_MISSING = "DOCUMENT_MISSING"
        private const val BLOCKS_MISSING = "BLOCKS_MISSING"
        /**
         * Divisor that turns the nanoTime difference into milliseconds for the log.
         */
        private const val NANOS_PER_MILLI = 1_000_000L
    }

    /**
     * An exhaustive `when` over OcrError, so a new error constant stops compilation until it is
     * given a job code.
     */
    private fun codeFor(error: OcrError): String = when (error) {
        OcrError.UNAVAILABLE -> OCR_UNAVAILABLE
        OcrError.CORRUPT -> OCR_ASSET_CORRUPT
        OcrError.FAILED -> OCR_FAILED
    }
}
