/*
 * Maintains a full-text index of addressable units, one FTS row per unit, for a single document
 * version or a whole brain, and deletes rows by document or version. A rebuild first clears the
 * old rows and bumps the lexical materialization generation in one transaction. It then reads
 * indexable units page by page on the IO dispatcher, inserts each page in its own locked
 * transaction, and marks the generation ready at the end. Every public operation goes through
 * translating, so failures other than cancellation and DocumentException come out as
 * LexicalIndexingFailed.
 */
package com.dordatro.desktop.core.search.unit

import app.cash.sqldelight.Query
import com.dordatro.desktop.core.data.knowledge.MaterializationGenerationWriter
import com.dordatro.desktop.core.data.knowledge.UnitFtsRows
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.LocatorType
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.AddressableUnitFtsQueries
import com.dordatro.desktop.database.workspace.AddressableUnitQueries
import com.dordatro.desktop.database.workspace.Addressable_unit
import com.dordatro.desktop.database.workspace.SourceLocatorQueries
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * SqlDelight-backed [UnitFtsIndex]. Every write runs under the database write lock on the IO
 * dispatcher; failures other than cancellation surface as [DocumentError.LexicalIndexingFailed].
 */
public class SqlDelightUnitFtsIndex(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
) : UnitFtsIndex {

    /**
     * Getters rather than stored fields, so each access reads the query object from the database
     * again.
     */
    private val fts: AddressableUnitFtsQueries
        get() = database.addressableUnitFtsQueries

    private val units: AddressableUnitQueries
        get() = database.addressableUnitQueries

    private val locators: SourceLocatorQueries
        get() = database.sourceLocatorQueries

    /**
     * Records the lexical generation per version or brain; the rebuild methods bump it before
     * indexing and mark it ready after.
     */
    internal val generations = MaterializationGenerationWriter(database)

    override suspend fun indexDocumentVersion(versionId: DocumentVersionId) {
        translating {
            // Clear the version's rows and bump its lexical generation in one transaction.
            write {
                database.transaction {
                    fts.deleteUnitFtsForVersion(versionId.value)
                    generations.bump(versionId, MaterializationCapability.LEXICAL, false)
                }
            }
            // Counts rows for the log only. With 201 indexable units, pages of 200 and 1 are
            // written, then an empty page ends the loop, giving 201.
            var indexedRowCount = 0
            forEachUnitPage({ afterSeq -> units.selectIndexableUnitPageForVersion(versionId.value, afterSeq, BATCH_SIZE) }) { page ->
                write {
                    database.transaction {
                        page.forEach { unit -> insertRow(unit) }
                    }
                }
                indexedRowCount += page.size
            }
            // Runs only after every page has been inserted; an exception on any page skips it,
            // leaving the generation bumped but not marked ready.
            write { generations.markReady(versionId, MaterializationCapability.LEXICAL) }
            logger.info("unit_fts_version_indexed", "versionId" to versionId.value, "rows" to indexedRowCount)
        }
    }

    /**
     * Deletes FTS rows only; the generation writer is not touched here or in removeVersion.
     */
    override suspend fun removeDocument(documentId: DocumentId) {
        translating {
            write { fts.deleteUnitFtsForDocument(documentId.value) }
            logger.info("unit_fts_document_removed", "documentId" to documentId.value)
        }
    }

    override suspend fun removeVersion(versionId: DocumentVersionId) {
        translating {
            write { fts.deleteUnitFtsForVersion(versionId.value) }
            logger.info("unit_fts_version_removed", "versionId" to versionId.value)
        }
    }

    /**
     * Follows the same clear, bump, page, mark-ready sequence as indexDocumentVersion, scoped to
     * every unit of the brain.
     */
    override suspend fun rebuildBrain(brainId: BrainId) {
        translating {
            // Clear the brain's rows and bump its lexical generation in one transaction.
            write {
                database.transaction {
                    fts.deleteUnitFtsForBrain(brainId.value)
                    generations.bumpBrain(brainId, MaterializationCapability.LEXICAL, false)
                }
            }
            var indexedRowCount = 0
            forEachUnitPage({ afterSeq -> units.selectIndexableUnitPageForBrain(brainId.value, afterSeq, BATCH_SIZE) }) { page ->
                write {
                    database.transaction {
                        page.forEach { unit -> insertRow(unit) }
                    }
                }
                indexedRowCount += page.size
            }
            write { generations.markBrainReady(brainId, MaterializationCapability.LEXICAL) }
            logger.info("unit_fts_brain_rebuilt", "brainId" to brainId.value, "rows" to indexedRowCount)
        }
    }

    /**
     * Pages through units by internal_id, loading each page on the IO dispatcher, until an empty
     * page is returned.
     */
    private suspend inline fun forEachUnitPage(
        noinline pageQuery: (afterSeq: Long) -> Query<Addressable_unit>,
        onPage: (List<Addressable_unit>) -> Unit,
    ) {
        // Keyset paging: each query asks for units after the last internal_id seen, so the loop
        // ends only if the query returns them in ascending internal_id order.
        var afterSeq = 0L
        while (true) {
            val page = withContext(ioDispatcher) { pageQuery(afterSeq).executeAsList() }
            // An empty first page means no indexable units, and onPage is never called.
            if (page.isEmpty()) return
            onPage(page)
            afterSeq = page.last().internal_id
        }
    }

    /** Inserts one unit's FTS row; for SECTION units the `labels` column carries its label locator values. */
    internal fun insertRow(unit: Addressable_unit) {
        // Only SECTION units get labels; every other unit type inserts a null labels column.
        val labels = if (unit.unit_type == "SECTION") {
            // LocatorType.valueOf throws on an unknown locator_type, and translating turns that
            // into LexicalIndexingFailed. Label values "2.1" and "Intro" join to "2.1 Intro"; an
            // empty result becomes null.
            locators.selectLocatorsForUnit(unit.id).executeAsList()
                .filter { UnitFtsRows.isLabel(LocatorType.valueOf(it.locator_type)) }
                .joinToString(" ") { it.raw_value }
                .takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // Takes no lock or transaction of its own; callers run it inside write and
        // database.transaction.
        fts.insertUnitFtsRow(
            unit.internal_id,
            unit.text,
            labels,
            unit.brain_id,
            unit.document_id,
            unit.id,
        )
    }

    /**
     * Takes the lock first, then moves to the IO dispatcher, and holds the lock only for this
     * block, so other writers can run between pages.
     */
    private suspend fun <T> write(block: () -> T): T = writeLock.withWriteLock {
        withContext(ioDispatcher) { block() }
    }

    private suspend inline fun <T> translating(block: suspend () -> T): T =
        try {
            block()
        } catch (e: DocumentException) {
            // Errors that are already DocumentException are rethrown unchanged rather than wrapped
            // a second time.
            throw e
        } catch (e: CancellationException) {
            // Cancellation must propagate as is; wrapping it would turn a cancelled coroutine into
            // an indexing failure.
            throw e
        } catch (e: Exception) {
            throw DocumentException(DocumentError.LexicalIndexingFailed, e)
        }

    private companion object {
        /** Units per page; each page is written in its own write-lock window. */
        const val BATCH_SIZE = 200L
    }
}
