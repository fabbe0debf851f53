package com.dordatro.desktop.core.search

import app.cash.sqldelight.Query
import com.dordatro.desktop.core.data.knowledge.MaterializationGenerationWriter
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.database.mapping.HeadingPathSerialization
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.DocumentChunkFtsQueries
import com.dordatro.desktop.database.workspace.DocumentChunkQueries
import com.dordatro.desktop.database.workspace.Document_chunk
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * SqlDelight-backed [FtsIndex]. Each FTS row is keyed by the chunk's `internal_id`.
 *
 * Every write runs on [ioDispatcher] inside [writeLock]. [DocumentException] and
 * [CancellationException] are rethrown as-is so coroutine cancellation stays cooperative; any other
 * failure is reported as [DocumentError.LexicalIndexingFailed].
 */
class SqlDelightFtsIndex(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
) : FtsIndex {

    private val ftsQueries: DocumentChunkFtsQueries get() = database.documentChunkFtsQueries
    private val chunkQueries: DocumentChunkQueries get() = database.documentChunkQueries

    /**
     * This runs in the caller's transaction, with no lock or dispatcher switch. single throws if
     * the chunk id is missing from its version or appears twice.
     */
    override fun persistChunksInCurrentTransaction(chunks: List<DocumentChunk>) {
        // Re-read each just-bound row by version and pick it by id, so the indexed text, heading
        // path and brain_id come from the stored row rather than the domain object.
        chunks.forEach { chunk ->
            val bound = chunkQueries.selectChunksForVersion(chunk.documentVersionId.value)
                .executeAsList()
                .single { it.id == chunk.id.value }
            insertRow(bound)
        }
        // Advance the lexical generation once per touched version; the just-persisted rows are
        // current, so they are marked ready right away.
        chunks.mapTo(HashSet<DocumentVersionId>()) { it.documentVersionId }.forEach { versionId ->
            generations.bump(versionId, MaterializationCapability.LEXICAL, markCurrentRowsReady = true)
        }
    }

    override suspend fun indexDocumentVersion(versionId: DocumentVersionId) = translating {
        write {
            database.transaction {
                ftsQueries.deleteFtsForVersion(versionId.value)
                // The generation is bumped with rows not ready, in the same transaction as the
                // delete, so the emptied index is never reported as current. Readiness is set only
                // after the last page.
                generations.bump(versionId, MaterializationCapability.LEXICAL, markCurrentRowsReady = false)
            }
        }
        var total = 0
        forEachChunkPage({ after ->
            chunkQueries.selectChunkPageForVersion(versionId = versionId.value, afterInternalId = after, limit = BATCH_SIZE)
        }) { page ->
            write {
                database.transaction {
                    page.forEach { chunk -> insertRow(chunk) }
                }
            }
            total += page.size
        }
        write { generations.markReady(versionId, MaterializationCapability.LEXICAL) }
        logger.info("fts_version_indexed", "versionId" to versionId.value, "rows" to total)
    }

    override suspend fun removeDocument(documentId: DocumentId) = translating {
        // Removal only deletes FTS rows and leaves the generation state untouched.
        write { ftsQueries.deleteFtsForDocument(documentId.value) }
        logger.info("fts_document_removed", "documentId" to documentId.value)
    }

    override suspend fun removeVersion(versionId: DocumentVersionId) = translating {
        write { ftsQueries.deleteFtsForVersion(versionId.value) }
        logger.info("fts_version_removed", "versionId" to versionId.value)
    }

    override suspend fun rebuildBrain(brainId: BrainId) = translating {
        write {
            database.transaction {
                ftsQueries.deleteFtsForBrain(brainId.value)
                generations.bumpBrain(brainId, MaterializationCapability.LEXICAL, markCurrentRowsReady = false)
            }
        }
        var total = 0
        forEachChunkPage({ after ->
            chunkQueries.selectChunkPageForBrain(brainId = brainId.value, afterInternalId = after, limit = BATCH_SIZE)
        }) { page ->
            write {
                database.transaction {
                    page.forEach { chunk -> insertRow(chunk) }
                }
            }
            total += page.size
        }
        write { generations.markBrainReady(brainId, MaterializationCapability.LEXICAL) }
        logger.info("fts_brain_rebuilt", "brainId" to brainId.value, "rows" to total)
    }

    // Keyset paging over internal_id: each page starts after the last row of the previous one.
    private suspend inline fun forEachChunkPage(
        crossinline pageQuery: (Long) -> Query<Document_chunk>,
        onPage: (List<Document_chunk>) -> Unit,
    ) {
        // Starting at 0 includes every row only if all internal_id values are positive.
        var after = 0L
        while (true) {
            val page = withContext(ioDispatcher) { pageQuery(after).executeAsList() }
            // An empty version or brain ends here at once, so total stays 0 and it is still marked
            // ready.
            if (page.isEmpty()) return
            onPage(page)
            // This relies on the page query returning rows in ascending internal_id order.
            // Otherwise the last row is not the maximum, and rows could be skipped or repeated.
            after = page.last().internal_id
        }
    }

    // Inserts one FTS row for the chunk; a non-empty heading path is stored as a single breadcrumb.
    private fun insertRow(chunk: Document_chunk) {
        // An empty heading path is stored as null rather than an empty breadcrumb.
        val headingPath = HeadingPathSerialization.decode(chunk.heading_path)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(HEADING_BREADCRUMB_SEPARATOR)
        ftsQueries.insertFtsRow(
            rowid = chunk.internal_id,
            text = chunk.text,
            heading_path = headingPath,
            brain_id = chunk.brain_id,
            chunk_id = chunk.id,
        )
    }

    private suspend fun <T> write(block: () -> T): T = writeLock.withWriteLock {
        withContext(ioDispatcher) { block() }
    }

    private companion object {
        // Rows fetched per page while (re)indexing.
        const val BATCH_SIZE = 200L

        // Joins an ancestor heading path into one displayed breadcrumb (e.g.
        // ["Setup", "Install"] -> "Setup > Install").
        const val HEADING_BREADCRUMB_SEPARATOR = " > "
    }

    private val generations = MaterializationGenerationWriter(database)

    /**
     * The catch order matters: DocumentException and CancellationException must be caught before
     * Exception, or they would be wrapped as LexicalIndexingFailed and cancellation would stop
     * propagating.
     */
    private suspend inline fun <T> translating(block: suspend () -> T): T = try {
        block()
    } catch (e: DocumentException) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw DocumentException(DocumentError.LexicalIndexingFailed, e)
    }
}
