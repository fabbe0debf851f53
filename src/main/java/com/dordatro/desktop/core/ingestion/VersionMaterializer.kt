package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.ingestion.extract.DocumentExtractor
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.ingestion.structure.StructureIdentity
import com.dordatro.desktop.core.settings.IngestionConfig
import java.nio.file.Path
import java.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Materializes one document version end-to-end: extract → chunk → build structure →
 * persist → embed → index.
 *
 *  - **Extract** runs on [extractionScope], bounded by
 *    [com.dordatro.desktop.core.settings.IngestionConfig.extractionTimeoutSeconds]; a timeout
 *    converts to [DocumentError.ExtractionFailed]. Content materialization, the structure
 *    build and the file size lookup run on [ioDispatcher].
 *  - Builds the [StructureBuilder] chunk links, persists via
 *    [ImportPersistencePort.persistCanonicalContent], and embeds + FTS-indexes the version.
 */
class VersionMaterializer(
    private val services: ImportServices,
    private val extraction: ExtractionPipeline,
    private val indexers: DocumentIndexers,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: Clock,
    private val ingestion: IngestionConfig,
    private val extractionScope: CoroutineScope,
) {
    /**
     * Materialize [versionId] for [document] from the managed file at [relativePath] + [sha256] (hashed from that file when null),
     * reporting coarse stages through [onStage]. Returns the persisted version.
     */
    suspend fun materialize(
        document: Document,
        relativePath: String,
        sha256: String?,
        versionId: DocumentVersionId,
        onStage: suspend (ImportStage) -> Unit,
    ): DocumentVersion {
        onStage(ImportStage.Extracting)
        val extractor = extraction.extractorFor(document.originalExtension)
        // The extractor reads the resolved managed path, while the version records relativePath.
        val managedPath = services.fileStore.resolve(relativePath)
        val canonical = extractWithTimeout(extractor, managedPath)

        onStage(ImportStage.Chunking)
        val content = withContext(ioDispatcher) { extraction.materialize(canonical) }
        val structure = withContext(ioDispatcher) {
            StructureBuilder.build(canonical, StructureIdentity(document.brainId, document.id, versionId))
        }
        // One chunk per draft, in draft order, each with a fresh random id, so materializing the
        // same version again yields different chunk ids.
        val chunks = content.chunkDrafts.map { draft ->
            DocumentChunk(
                id = DocumentChunkId.random(),
                documentId = document.id,
                documentVersionId = versionId,
                brainId = document.brainId,
                chunkIndex = draft.chunkIndex,
                text = draft.text,
                headingPath = draft.headingPath,
                startAnchor = draft.startAnchor,
                endAnchor = draft.endAnchor,
                characterCount = draft.characterCount,
            )
        }
        // createdAt comes from the injected clock, and sizeBytes is read from the managed file on
        // ioDispatcher.
        val version = DocumentVersion(
            id = versionId,
            documentId = document.id,
            contentSha256 = sha256 ?: withContext(ioDispatcher) { services.fileStore.sha256(relativePath) },
            fileSizeBytes = withContext(ioDispatcher) { services.fileStore.sizeBytes(relativePath) },
            importedRelativePath = relativePath,
            extractorId = extractor.id,
            extractorVersion = extractor.version,
            createdAt = clock.instant(),
            structureVersion = 2,
        )
        // The embedding and FTS indexers below receive only versionId, so the version, chunks and
        // structure must be persisted before they run.
        services.persistence.persistCanonicalContent(
            version = version,
            canonicalText = content.canonicalText,
            canonical = canonical,
            chunks = chunks,
            structure = structure,
            chunkLinks = StructureBuilder.chunkLinks(structure, chunks, content.chunkDrafts),
        )

        onStage(ImportStage.Embedding)
        indexers.embedding.indexDocumentVersion(versionId)
        onStage(ImportStage.Indexing)
        indexers.fts.indexDocumentVersion(versionId)
        return version
    }

    /**
     * Run [extractor] as an async on [extractionScope], bounded by
     * [com.dordatro.desktop.core.settings.IngestionConfig.extractionTimeoutSeconds].
     * A timeout fails the import with [DocumentError.ExtractionFailed]; a caller
     * cancellation cancels the running extraction and is rethrown as-is.
     */
    private suspend fun extractWithTimeout(
        extractor: DocumentExtractor,
        managedPath: Path,
    ): CanonicalDocument {
        // Extraction runs in extractionScope, not the caller's coroutine, so cancelling the caller
        // does not stop it on its own; the CancellationException branch below cancels it
        // explicitly.
        val work = extractionScope.async { extraction.extract(extractor, managedPath) }
        return try {
            // The timeout bounds only the wait on the result; with extractionTimeoutSeconds = 30
            // the await gives up after 30 seconds.
            withTimeout(ingestion.extractionTimeoutSeconds.toDuration(DurationUnit.SECONDS)) { work.await() }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so this branch
            // must come first or a timeout would be rethrown as a plain cancellation.
            throw DocumentException(DocumentError.ExtractionFailed, e)
        } catch (ce: CancellationException) {
            // Caller cancellation: stop the extraction, then propagate.
            work.cancel()
            throw ce
        }
    }
}
