package com.dordatro.desktop.core.ingestion.structure

import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.data.document.ImportPersistencePort
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.ingestion.ExtractionPipeline
import com.dordatro.desktop.core.ingestion.ImportedFileStore
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJob
import com.dordatro.desktop.core.knowledge.jobs.KnowledgeJobException
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJob
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobStore
import com.dordatro.desktop.core.knowledge.jobs.ProcessingJobType
import com.dordatro.desktop.core.logging.Logger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Backfills the document structure graph for versions that need a structure upgrade.
 *
 * The version's source file is re-extracted when it is still present; the fresh extraction is
 * only used when its block list is identical to the stored one, otherwise the stored canonical
 * document is kept. Chunk links are written only when the stored chunks line up index by index
 * with the chunk drafts of that canonical document; if they have drifted, the structure is still
 * written without chunk links.
 */
class StructureUpgradeJob(
    private val persistence: ImportPersistencePort,
    private val documents: DocumentRepository,
    private val extraction: ExtractionPipeline,
    private val fileStore: ImportedFileStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) : KnowledgeJob {
    override val type: ProcessingJobType = ProcessingJobType.STRUCTURE_UPGRADE
    /**
     * This value is passed to every enqueue call this job makes.
     */
    override val processorVersion: Int = 2

    /** Enqueues every version needing a structure upgrade. Returns how many were newly queued. */
    suspend fun enqueueAll(store: ProcessingJobStore): Int {
        var enqueued = 0
        for (versionId in persistence.listVersionsNeedingStructureUpgrade()) {
            // Only versions for which enqueue returns true are counted.
            if (store.enqueue(versionId, type, processorVersion)) enqueued++
        }
        if (enqueued > 0) logger.info("structure_upgrade_enqueued", "count" to enqueued)
        return enqueued
    }

    override suspend fun run(job: ProcessingJob) {
        // Each missing lookup fails the job with its own code.
        val version = persistence.getVersion(job.documentVersionId)
            ?: throw KnowledgeJobException(VERSION_MISSING)
        val document = documents.getDocument(version.documentId)
            ?: throw KnowledgeJobException(DOCUMENT_MISSING)
        val stored = persistence.getCanonicalDocument(version.id)
            ?: throw KnowledgeJobException(BLOCKS_MISSING)

        val canonical = reextractOrStored(document.originalExtension, version, stored)
        val identity = StructureIdentity(
            document.brainId,
            document.id,
            version.id,
        )
        val structure = StructureBuilder.build(canonical, identity)

        // Drafts come from the same canonical document as the structure, so links and structure
        // share one block layout.
        val drafts = extraction.materialize(canonical).chunkDrafts
        val chunks = persistence.getChunks(version.id)
        // chunkLinks pairs chunks and drafts by position. It runs only when the counts match and
        // every pair has the same chunkIndex. For example, 3 stored chunks against 4 drafts gives
        // no links.
        val links = if (
            chunks.size == drafts.size &&
            chunks.zip(drafts).all { (chunk, draft) -> chunk.chunkIndex == draft.chunkIndex }
        ) {
            StructureBuilder.chunkLinks(structure, chunks, drafts)
        } else {
            logger.warn("structure_upgrade_chunks_drifted", "versionId" to version.id)
            emptyList()
        }

        try {
            persistence.persistStructureForExistingVersion(version.id, structure, links)
        } catch (e: DocumentException) {
            // The DocumentException's error code becomes the job failure code, and the original
            // exception is kept as the cause.
            throw KnowledgeJobException(e.error.code, e)
        }
    }

    /**
     * Re-extracts the version's source file, falling back to the stored canonical document when
     * the file is missing, extraction fails, or the fresh blocks differ from the stored ones.
     */
    private suspend fun reextractOrStored(
        extension: String?,
        version: DocumentVersion,
        stored: CanonicalDocument,
    ): CanonicalDocument {
        // A missing source file skips re-extraction, and the stored document is used as is.
        val exists = withContext(ioDispatcher) { fileStore.exists(version.importedRelativePath) }
        if (!exists) return stored
        return try {
            // The extractor lookup sits inside the try, so a DocumentException from it also falls
            // back to the stored document.
            val extractor = extraction.extractorFor(extension)
            val fresh = withContext(ioDispatcher) {
                extraction.extract(extractor, fileStore.resolve(version.importedRelativePath))
            }
            if (fresh.blocks != stored.blocks) {
                // Blocks differ from the stored extraction: keep the stored block layout.
                logger.warn("structure_upgrade_blocks_drifted", "versionId" to version.id)
                stored
            } else {
                fresh
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: DocumentException) {
            logger.warn("structure_upgrade_reextract_failed", "code" to e.error.code)
            stored
        }
    }

    private companion object {
        const val VERSION_MISSING = "VERSION_MISSING"
        const val DOCUMENT_MISSING = "DOCUMENT_MISSING"
        const val BLOCKS_MISSING = "BLOCKS_MISSING"
    }
}
