/*
 * Reads and writes PII spans and the per-brain PII dictionary. Every call goes through read or
 * write, which move the work onto the IO dispatcher and wrap unexpected exceptions as
 * DocumentException with DatabaseFailure; write also holds the shared write lock for the whole
 * block. Replacing a version's spans also stores its language and PII state. Dictionary upserts
 * and deletes can queue a sync mutation inside the same transaction as the row change, so both are
 * committed or rolled back together.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.PiiDictionaryEntryId
import com.dordatro.desktop.core.domain.ids.PiiSpanId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.domain.knowledge.PiiDetectorKind
import com.dordatro.desktop.core.domain.knowledge.PiiDictionaryEntry
import com.dordatro.desktop.core.domain.knowledge.PiiSpan
import com.dordatro.desktop.core.domain.knowledge.PiiState
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.PiiDictionaryEntryResourceV1
import com.dordatro.desktop.database.workspace.Pii_dictionary_entry
import com.dordatro.desktop.database.workspace.Pii_span
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * SQLite-backed [PiiSpanRepository] + [PiiDictionaryRepository]. Writes are serialized
 * under [DatabaseWriteLock]; all access runs on [ioDispatcher], and multi-statement
 * writes run inside a database transaction.
 *
 * Spans do NOT carry the source text — only offsets. Diagnostics log IDs, counts and
 * states only. Dictionary terms ARE user-supplied names the user asked us to redact —
 * they are stored as data but NEVER logged.
 */
class SqlDelightPiiRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
    private val syncRecorder: SyncMutationRecorder? = null,
) : PiiSpanRepository, PiiDictionaryRepository {

    /**
     * Computed getters, so each use asks database for the query object again instead of keeping
     * one in a field.
     */
    private val spans get() = database.piiSpanQueries
    private val dictionary get() = database.piiDictionaryQueries
    private val documents get() = database.documentQueries

    // ---- PiiSpanRepository ----------------------------------------------------------

    override suspend fun getSpansForVersion(versionId: DocumentVersionId): List<PiiSpan> = read {
        // If any row has a category or detector name that no longer matches an enum constant, the
        // whole read fails with DatabaseFailure rather than skipping that row.
        spans.selectSpansForVersion(versionId.value).executeAsList().map { it.toDomain() }
    }

    /**
     * Batched: one `IN` query for a page's units, not N per-unit reads. Returns only
     * units with ≥ 1 span; an empty map when [unitIds] is empty.
     */
    override suspend fun getSpansForUnits(unitIds: Collection<UnitId>): Map<UnitId, List<PiiSpan>> = read {
        // An empty collection returns before any query is built.
        if (unitIds.isEmpty()) {
            emptyMap()
        } else {
            // groupBy keeps row order within each unit's list, and map keys follow the order in
            // which units first appear in the result.
            spans.selectSpansForUnits(unitIds.map { it.value })
                .executeAsList()
                .map { it.toDomain() }
                .groupBy { it.unitId }
        }
    }

    /**
     * The parameter named spans shadows the spans query property. That is why the delete below
     * qualifies it with this@, while insertSpan still reaches the property.
     */
    override suspend fun replaceSpans(
        versionId: DocumentVersionId,
        spans: List<PiiSpan>,
        state: PiiState,
        detectorVersion: String,
        language: String?,
        languageConfidence: Double?,
    ) {
        // This check runs before the lock and outside translating, so a mismatch throws
        // IllegalArgumentException, not DocumentException. An empty list passes the check.
        require(spans.all { it.documentVersionId == versionId }) {
            "spans must belong to the version"
        }
        write {
            database.transaction {
                // Deleting first lets the new list fully replace the old one. With an empty list
                // the version ends with no spans, but its language and state are still updated.
                this@SqlDelightPiiRepository.spans.deleteSpansForVersion(versionId.value)
                spans.forEach { insertSpan(it) }
                // Language + PII state are written together in this same transaction.
                documents.updateVersionLanguage(language, languageConfidence, versionId.value)
                // State is stored as the enum constant's name, so renaming a PiiState constant
                // changes which stored values match it.
                documents.updateVersionPiiState(state.name, detectorVersion, versionId.value)
            }
        }
        // Diagnostics: id, count + state only — never span content, offsets, or language.
        logger.info(
            "pii_spans_replaced",
            "versionId" to versionId.value,
            "spanCount" to spans.size,
            "state" to state.name,
        )
    }

    /**
     * Each returned raw id is wrapped as a DocumentVersionId. The selection itself lives in the
     * query.
     */
    override suspend fun listVersionsNeedingDetection(detectorVersion: String): List<DocumentVersionId> = read {
        documents.selectReadyVersionsNeedingPiiDetection(detectorVersion)
            .executeAsList()
            .map { DocumentVersionId(it) }
    }

    // ---- PiiDictionaryRepository ----------------------------------------------------

    override suspend fun addDictionarySpans(spans: List<PiiSpan>) {
        // An empty list returns before the lock is taken and writes no log line.
        if (spans.isEmpty()) return
        write {
            // All inserts share one transaction, so a failure on any span leaves none of the batch
            // stored.
            database.transaction { spans.forEach { insertSpan(it) } }
        }
        // Count only — never the matched name.
        logger.info("pii_dictionary_spans_added", "spanCount" to spans.size)
    }

    override suspend fun deleteDictionarySpansForBrain(brainId: BrainId) {
        // A single statement with no transaction or log entry.
        write { spans.deleteDictionarySpansForBrain(brainId.value) }
    }

    override suspend fun getEntries(brainId: BrainId): List<PiiDictionaryEntry> = read {
        dictionary.selectEntriesForBrain(brainId.value).executeAsList().map { it.toDomain() }
    }

    override suspend fun upsertEntry(entry: PiiDictionaryEntry) {
        write {
            database.transaction {
                // The stored row is then found by matching term among the brain's entries, and the
                // mutation uses that row's id and term, not those passed in. If no row matches,
                // first throws, translating turns that into DatabaseFailure, and the transaction
                // rolls back the upsert.
                dictionary.upsertEntry(
                    id = entry.id.value,
                    brainId = entry.brainId.value,
                    term = entry.term,
                    category = entry.category.name,
                    createdAt = entry.createdAt,
                )
                // Record the stored row's id and term inside this same transaction.
                val stored = dictionary.selectEntriesForBrain(entry.brainId.value)
                    .executeAsList()
                    .first { it.term == entry.term }
                // With no recorder the row is still written, but no mutation is queued.
                // resourceVersion is always 1, and category comes from the stored string.
                syncRecorder?.recordInCurrentTransaction(
                    LocalSyncMutation(
                        entityType = SyncEntityType.PII_DICTIONARY_ENTRY,
                        entityId = stored.id,
                        operation = SyncOperation.UPSERT,
                        stream = SyncStream.Brain(entry.brainId),
                        resourceVersion = 1,
                        payload = PiiDictionaryEntryResourceV1(
                            entryId = stored.id,
                            brainId = entry.brainId.value,
                            term = stored.term,
                            category = stored.category,
                            createdAtEpochMillis = stored.created_at.toEpochMilli(),
                        ).encode(),
                    ),
                )
            }
        }
        // No term in the log — it is a user-supplied name.
        logger.info(
            "pii_dictionary_entry_upserted",
            "brainId" to entry.brainId.value,
            "category" to entry.category.name,
        )
    }

    /**
     * Returns the removed entry, or null when the id has no row. In that case nothing is deleted
     * and no tombstone is recorded.
     */
    override suspend fun deleteEntry(id: PiiDictionaryEntryId): PiiDictionaryEntry? = write {
        database.transactionWithResult {
            val row = dictionary.selectEntryById(id.value).executeAsOneOrNull()
            // Mapping happens before the delete, so an unreadable category aborts the transaction
            // with the row still in place.
            val existing = row?.toDomain()
            if (existing != null) {
                dictionary.deleteEntry(id.value)
                // A tombstone carries an empty payload; the id and the stream of the brain that
                // owned the entry identify what was removed.
                syncRecorder?.recordInCurrentTransaction(
                    LocalSyncMutation(
                        entityType = SyncEntityType.PII_DICTIONARY_ENTRY,
                        entityId = id.value,
                        operation = SyncOperation.TOMBSTONE,
                        stream = SyncStream.Brain(existing.brainId),
                        resourceVersion = 1,
                        payload = ByteArray(0),
                    ),
                )
            }
            // The value returned is the entry as read just before it was deleted.
            existing
        }
    }

    // ---- private helpers ------------------------------------------------------------

    private fun insertSpan(span: PiiSpan) {
        // Int offsets are widened to Long for storage, and category and detector are stored by
        // enum name.
        spans.insertSpan(
            id = span.id.value,
            document_version_id = span.documentVersionId.value,
            unit_id = span.unitId.value,
            start_offset = span.startOffset.toLong(),
            end_offset = span.endOffset.toLong(),
            category = span.category.name,
            detector = span.detector.name,
            detector_id = span.detectorId,
            detector_version = span.detectorVersion,
            confidence = span.confidence,
        )
    }

    /**
     * Stored Long offsets are narrowed back to Int with toInt.
     */
    private fun Pii_span.toDomain(): PiiSpan = PiiSpan(
        id = PiiSpanId(id),
        documentVersionId = DocumentVersionId(document_version_id),
        unitId = UnitId(unit_id),
        startOffset = start_offset.toInt(),
        endOffset = end_offset.toInt(),
        category = try {
            // valueOf needs an exact, case-sensitive constant name. The thrown DocumentException
            // does not carry the IllegalArgumentException as its cause.
            PiiCategory.valueOf(category)
        } catch (error: IllegalArgumentException) {
            throw DocumentException(DocumentError.DatabaseFailure)
        },
        detector = try {
            PiiDetectorKind.valueOf(detector)
        } catch (error: IllegalArgumentException) {
            throw DocumentException(DocumentError.DatabaseFailure)
        },
        detectorId = detector_id,
        detectorVersion = detector_version,
        confidence = confidence,
    )

    /**
     * Uses the same name-to-enum rule as span rows, so an unknown category fails the read or
     * delete that loaded the row.
     */
    private fun Pii_dictionary_entry.toDomain(): PiiDictionaryEntry = PiiDictionaryEntry(
        id = PiiDictionaryEntryId(id),
        brainId = BrainId(brain_id),
        term = term,
        category = try {
            PiiCategory.valueOf(category)
        } catch (error: IllegalArgumentException) {
            throw DocumentException(DocumentError.DatabaseFailure)
        },
        createdAt = created_at,
    )

    /**
     * Reads take no write lock, so they can run while a write is in progress on another coroutine.
     */
    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) { translating(block) }

    /**
     * The lock wraps both the dispatcher switch and translation, so the entire block, including
     * any transaction inside it, runs while the lock is held.
     */
    private suspend fun <T> write(block: () -> T): T = writeLock.withWriteLock {
        withContext(ioDispatcher) { translating(block) }
    }

    /**
     * Catch order matters. DocumentException from the mappers is rethrown unwrapped, and
     * CancellationException (the same type kotlinx.coroutines uses on the JVM) is rethrown so
     * cancellation still propagates. Any other Exception becomes DatabaseFailure with the original
     * as its cause, while Throwables that are not Exceptions pass through untouched.
     */
    private inline fun <T> translating(block: () -> T): T = try {
        block()
    } catch (error: DocumentException) {
        throw error
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        throw DocumentException(DocumentError.DatabaseFailure, error)
    }
}
