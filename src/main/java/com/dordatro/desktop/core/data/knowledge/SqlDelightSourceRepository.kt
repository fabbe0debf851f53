/*
 * Adds, lists, looks up and deletes rows of the `source` table. Reads go through `read`, which
 * only switches to the IO dispatcher. Writes go through `write`, which takes the shared write lock
 * first and then switches, so concurrent writers queue on the lock. Both route the block through
 * `translating`, so callers see only a `DocumentException`, a cancellation or an `Error`.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.SourceId
import com.dordatro.desktop.core.domain.knowledge.Source
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * SQLDelight-backed `source` table access on the workspace database.
 *
 * A missed lookup degrades to null/empty; a database failure becomes a coded
 * [DocumentException].
 */
class SqlDelightSourceRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
) : SourceRepository {

    /**
     * A getter, so `database.sourceQueries` is read again on every use rather than cached in a
     * field.
     */
    private val queries get() = database.sourceQueries

    override suspend fun addSource(source: Source) {
        write {
            // The source type is stored by enum `name`, so renaming a constant changes what is
            // written and what existing rows hold.
            queries.insertSource(
                id = source.id.value,
                brain_id = source.brainId.value,
                document_id = source.documentId.value,
                source_type = source.sourceType.name,
                original_uri = source.originalUri,
                display_name = source.displayName,
                added_at = source.addedAt,
            )
        }
        // Logging runs only after `write` returns, so a failed or translated insert throws before
        // anything is logged.
        logger.info(
            "source_added",
            "documentId" to source.documentId.value,
            "type" to source.sourceType.name,
        )
    }

    override suspend fun getSourcesForDocument(documentId: DocumentId): List<Source> = read {
        // No matching rows gives an empty list, not null.
        queries.selectSourcesForDocument(documentId.value).executeAsList().map { it.toDomain() }
    }

    override suspend fun findByUri(brainId: BrainId, originalUri: String): Source? = read {
        // No row gives null; more than one matching row makes `executeAsOneOrNull` throw, which
        // `translating` turns into `DatabaseFailure`.
        queries.selectSourceByUri(brainId.value, originalUri).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun deleteSource(id: SourceId) {
        write { queries.deleteSource(id.value) }
    }

    /** Reads run on the IO dispatcher, translating faults. */
    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) { block.translating() }

    /** Writes serialize on the shared database write lock. */
    private suspend fun <T> write(block: () -> T): T =
        writeLock.withWriteLock { withContext(ioDispatcher) { block.translating() } }

    /**
     * Catch order matters: already-coded errors and coroutine cancellation are rethrown untouched,
     * so neither is rewrapped as a database failure.
     */
    private inline fun <T> (() -> T).translating(): T = try {
        invoke()
    } catch (error: DocumentException) {
        throw error
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Only `Exception` subclasses are wrapped; an `Error` passes through unchanged.
        throw DocumentException(DocumentError.DatabaseFailure, error)
    }
}
