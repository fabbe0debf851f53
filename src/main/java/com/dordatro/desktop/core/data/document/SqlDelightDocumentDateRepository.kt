/*
 * Reads and writes document dating data through SQLDelight queries, running every database call on
 * the injected IO dispatcher. When document dating is disabled, reads return only each version's
 * import time. Otherwise, stored candidate rows, a per-document user date and the original file's
 * modification time are combined, and DocumentDateSelector picks the winner. Writes take the
 * optional DatabaseWriteLock before switching dispatcher. Every non-cancellation failure surfaces
 * as a DocumentException.
 */
package com.dordatro.desktop.core.data.document

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.DateConfidence
import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DatePrecision
import com.dordatro.desktop.core.domain.document.DateSource
import com.dordatro.desktop.core.domain.document.DateValue
import com.dordatro.desktop.core.domain.document.DocumentDate
import com.dordatro.desktop.core.domain.document.DocumentDateSelector
import com.dordatro.desktop.core.domain.document.DocumentDating
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.database.workspace.DocumentDateQueries
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class SqlDelightDocumentDateRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val writeLock: DatabaseWriteLock? = null,
    private val clock: Clock = Clock.systemUTC(),
    private val documentDates: Boolean = false,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
) : DocumentDateStore {
    private val queries: DocumentDateQueries get() = database.documentDateQueries

    override suspend fun datesFor(
        versionIds: Collection<DocumentVersionId>,
    ): Map<DocumentVersionId, DocumentDating> {
        // Empty input returns before any dispatcher switch or query.
        if (versionIds.isEmpty()) return emptyMap()
        return read {
            // Duplicates are removed so each version appears once, and ids go out in batches of at
            // most BATCH; for example, 1200 ids become batches of 500, 500 and 200.
            val ids = versionIds.map { it.value }.distinct()
            if (!documentDates) {
                // Without document dating only the import time is reported.
                ids.chunked(BATCH).flatMap { batch ->
                    database.documentQueries.selectVersionImportTimes(batch).executeAsList().map {
                        DocumentVersionId(it.id) to DocumentDating(importedAt = it.created_at)
                    }
                }.toMap()
            } else ids.chunked(BATCH).flatMap { batch -> datingBatch(batch) }.toMap()
        }
    }

    /**
     * Candidate rows are grouped by version id, and rows that fail to parse become nulls that are
     * dropped before selection.
     */
    private fun datingBatch(batch: List<String>): List<Pair<DocumentVersionId, DocumentDating>> {
        val candidates = queries.selectCandidatesForVersions(batch).executeAsList()
            .groupBy({ it.document_version_id }) {
                candidate(it.kind, it.source, it.precision, it.value_start, it.confidence)
            }
        // The zone is read once per batch, so every version in the batch converts its file time
        // with the same zone.
        val zoneId = zone()
        return queries.selectDatingForVersions(batch).executeAsList().map { row ->
            val user = row.user_value_start?.let { value ->
                row.user_precision?.let { precision ->
                    candidate("AUTHORED", "USER", precision, value, HIGH)
                }
            }
            // The mtime instant becomes a local day in the zone, so 23:30 UTC in a UTC+2 zone
            // lands on the next calendar day.
            val filesystem = row.original_modified_at?.let { modified ->
                DocumentDate(
                    DateKind.FILE_MODIFIED,
                    DateValue.day(LocalDate.ofInstant(modified, zoneId)),
                    DateSource.ORIGINAL_FILE_MTIME,
                    DateConfidence.MEDIUM,
                )
            }
            // A version with no candidate rows gets an empty list, so the selector sees only the
            // user and file dates.
            DocumentVersionId(row.id) to DocumentDating(
                importedAt = row.created_at,
                documentDate = DocumentDateSelector.select(
                    user, candidates[row.id].orEmpty().filterNotNull() + listOfNotNull(filesystem)
                ),
            )
        }
    }

    /**
     * Delete and inserts share one transaction, so readers never see a half-replaced list; each
     * index keeps the input order, and an empty list just clears the candidates.
     */
    override suspend fun replaceCandidates(versionId: DocumentVersionId, candidates: List<DocumentDate>) = write {
        database.transaction {
            queries.deleteCandidatesForVersion(versionId.value)
            candidates.forEachIndexed { index, candidate ->
                queries.insertCandidate(
                    versionId.value, index.toLong(), candidate.kind.name, candidate.source.name,
                    candidate.value.precision.name, candidate.value.start.toString(), candidate.confidence.name,
                )
            }
        }
    }

    /**
     * User dates are keyed by document, not version, so every version of the document shares them,
     * and each write is stamped with the injected clock.
     */
    override suspend fun setUserDate(documentId: DocumentId, value: DateValue) {
        write {
            queries.upsertUserDate(documentId.value, value.precision.name, value.start.toString(), clock.instant())
        }
    }

    override suspend fun clearUserDate(documentId: DocumentId) {
        write { queries.deleteUserDate(documentId.value) }
    }

    override suspend fun versionsNeedingDates(rulesVersion: Int): List<DocumentVersionId> = read {
        queries.selectVersionsNeedingDates(rulesVersion.toLong()).executeAsList().map(::DocumentVersionId)
    }

    /**
     * Any unknown enum name or unparseable ISO date yields null instead of throwing, so one bad
     * row cannot fail a whole read.
     */
    private fun candidate(
        kind: String, source: String, precision: String, value: String, confidence: String,
    ): DocumentDate? = runCatching {
        DocumentDate(
            DateKind.valueOf(kind),
            DateValue.of(LocalDate.parse(value), DatePrecision.valueOf(precision)),
            DateSource.valueOf(source),
            DateConfidence.valueOf(confidence),
        )
    }.getOrNull()

    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) { translating(block) }
    private suspend fun <T> write(block: () -> T): T {
        // With a lock, it is held across the dispatcher switch and the whole block.
        val lock = writeLock ?: return withContext(ioDispatcher) { translating(block) }
        return lock.withWriteLock { withContext(ioDispatcher) { translating(block) } }
    }

    /**
     * Cancellation and existing DocumentExceptions pass through unchanged; any other Exception is
     * wrapped as DatabaseFailure, keeping the cause.
     */
    private inline fun <T> translating(block: () -> T): T = try { block() }
    catch (error: CancellationException) { throw error }
    catch (error: DocumentException) { throw error }
    catch (error: Exception) { throw DocumentException(DocumentError.DatabaseFailure, error) }

    private companion object {
        const val BATCH = 500
        val HIGH = "HIGH"
    }
}
