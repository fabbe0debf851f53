/*
 * Serves a workspace's documents from SQLDelight: live lists and per-brain counts come back as
 * Flows, and one-shot lookups run through suspend methods. Each lookup goes through the read
 * helper, which moves onto the IO dispatcher. Deletion goes through the write helper, which takes
 * the shared database write lock first and then moves onto that dispatcher. In both helpers,
 * translating turns unexpected database exceptions into DocumentException DatabaseFailure.
 * Deleting removes a document's search-index rows and its row in one transaction, and records a
 * tombstone sync mutation for the document's brain.
 */
package com.dordatro.desktop.core.data.document

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList

import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.AddressableUnitFtsQueries
import com.dordatro.desktop.database.workspace.DocumentChunkFtsQueries
import com.dordatro.desktop.database.workspace.DocumentQueries
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class SqlDelightDocumentRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
    private val syncRecorder: SyncMutationRecorder,
) : DocumentRepository {

    /**
     * These getters read the query objects from the database on each access rather than caching
     * them in fields.
     */
    private val documents: DocumentQueries get() = database.documentQueries
    private val fts: DocumentChunkFtsQueries get() = database.documentChunkFtsQueries
    private val unitFts: AddressableUnitFtsQueries get() = database.addressableUnitFtsQueries

    /**
     * The query is re-run when SQLDelight reports a change to its tables; each emitted list is
     * mapped to domain objects after being read on ioDispatcher.
     */
    override fun observeDocuments(brainId: BrainId): Flow<List<Document>> =
        documents.selectDocumentsForBrain(brainId.value).asFlow().mapToList(ioDispatcher).map { rows -> rows.map { it.toDomain() } }

    override fun observeDocumentEntries(brainId: BrainId): Flow<List<DocumentListEntry>> =
        documents.selectDocumentEntriesForBrain(brainId.value).asFlow().mapToList(ioDispatcher).map { rows -> rows.map { it.toEntry() } }

    /**
     * associate keeps the last row for a repeated brain_id; the counts are narrowed from Long with
     * toInt.
     */
    override fun observeDocumentCountsByBrain(): Flow<Map<BrainId, BrainDocumentCounts>> =
        documents.selectDocumentCountsByBrain().asFlow().mapToList(ioDispatcher).map { rows ->
            rows.associate { BrainId(it.brain_id) to BrainDocumentCounts(it.document_count.toInt(), it.unreadable_count.toInt()) }
        }

    override suspend fun getDocument(id: DocumentId): Document? = read {
        documents.selectDocumentById(id.value).executeAsOneOrNull()?.toDomain()
    }

    /**
     * Only the last row returned for the document is used; the result is null when it has no
     * sources or that row's original_uri is null.
     */
    override suspend fun originUri(id: DocumentId): String? = read {
        database.sourceQueries.selectSourcesForDocument(id.value).executeAsList()
            .lastOrNull()?.original_uri
    }

    /**
     * executeAsOneOrNull throws when more than one row matches, and that error surfaces as
     * DatabaseFailure through translating.
     */
    override suspend fun findReadyByHash(brainId: BrainId, sha256: String): Document? = read {
        documents.findReadyDocumentByHash(brainId.value, sha256).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun findReadyOrMissingByHash(brainId: BrainId, sha256: String): Document? = read {
        documents.findDocumentByHashForRelink(brainId.value, sha256).executeAsOneOrNull()?.toDomain()
    }

    /**
     * Counts are summed across brains, so "en" with 3 documents in one brain and 2 in another
     * gives en=5; rows with a null language are skipped.
     */
    override suspend fun languageMix(brainIds: List<BrainId>): Map<String, Int> = read {
        val mix = HashMap<String, Int>()
        for (brainId in brainIds) {
            database.documentQueries.selectLanguageMixForBrain(brainId.value)
                .executeAsList()
                .forEach { row ->
                    row.language?.let { language ->
                        mix[language] = (mix[language] ?: 0) + row.documents.toInt()
                    }
                }
        }
        mix
    }

    override suspend fun versionLanguages(
        versionIds: List<DocumentVersionId>,
    ): Map<DocumentVersionId, String> {
        // An empty list returns at once without dispatching a read or running the query.
        if (versionIds.isEmpty()) return emptyMap()
        return read {
            // Versions whose language is null are dropped, so the map may hold fewer entries than
            // versionIds.
            database.documentQueries.selectVersionLanguages(versionIds.map { it.value })
                .executeAsList()
                .mapNotNull { row -> row.language?.let { DocumentVersionId(row.id) to it } }
                .toMap()
        }
    }

    override suspend fun deleteDocument(id: DocumentId) {
        write {
            database.transaction {
                // The row is read before deletion to get its brain_id for the tombstone; a missing
                // document still runs the deletes but records nothing.
                val document = documents.selectDocumentById(id.value).executeAsOneOrNull()
                database.autoSyncQueries.rememberDeleteForDocument(Instant.now(), id.value)
                // Both search-index tables are cleared in the same transaction as the document
                // row, so no index rows remain for a deleted document if it commits.
                fts.deleteFtsForDocument(id.value)
                unitFts.deleteUnitFtsForDocument(id.value)
                documents.deleteDocument(id.value)
                document?.let {
                    // Recorded inside the transaction block, with version 1 and an empty payload,
                    // addressed to the document's brain stream.
                    syncRecorder.recordInCurrentTransaction(
                        LocalSyncMutation(SyncEntityType.DOCUMENT, id.value, SyncOperation.TOMBSTONE,
                            SyncStream.Brain(BrainId(it.brain_id)), 1, byteArrayOf()),
                    )
                }
            }
        }
        // Logged after the write returns, including when no document had that id.
        logger.info("document_deleted", "documentId" to id.value)
    }

    /**
     * Reads take no write lock and may run alongside a write.
     */
    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) {
        translating(block)
    }

    /**
     * The lock is taken before switching dispatchers, so waiting for it does not occupy an IO
     * thread.
     */
    private suspend fun <T> write(block: () -> T): T = writeLock.withWriteLock {
        withContext(ioDispatcher) {
            translating(block)
        }
    }

    // Wraps unexpected database errors in a DocumentException; domain errors and cancellation pass through.
    private inline fun <T> translating(block: () -> T): T =
        try {
            block()
        } catch (exception: DocumentException) {
            throw exception
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // For example, an SQL error from a query becomes DocumentException(DatabaseFailure)
            // with the original exception kept as its cause.
            throw DocumentException(DocumentError.DatabaseFailure, exception)
        }
}
