/*
 * Stores and loads extractive summaries for document versions in the workspace SQLDelight
 * database, turning rows into domain objects and back. Reads run on the IO dispatcher through a
 * shared helper. The single write path takes the database write lock, moves to the IO dispatcher,
 * and in one transaction records a new materialization generation, deletes the version's summaries
 * and inserts the replacements. Source unit ids sit in one column as a JSON array of strings, and
 * level and method are stored by enum name.
 */
package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.SummaryId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.knowledge.ExtractiveSummary
import com.dordatro.desktop.core.domain.knowledge.SummaryLevel
import com.dordatro.desktop.core.domain.knowledge.SummaryMethod
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.Summary
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SqlDelightSummaryRepository(
    private val database: WorkspaceDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
) : SummaryRepository {

    /**
     * Built on the same database instance, and replaceSummaries calls it inside its transaction
     * block.
     */
    private val generations = MaterializationGenerationWriter(database)

    private val queries get() = database.summaryQueries

    override suspend fun getSummariesForVersion(versionId: DocumentVersionId): List<ExtractiveSummary> = read {
        queries.selectSummariesForVersion(versionId.value).executeAsList().map { it.toDomain() }
    }

    override suspend fun getSectionSummaries(
        versionId: DocumentVersionId,
        sectionIds: Collection<UnitId>,
    ): List<ExtractiveSummary> {
        if (sectionIds.isEmpty()) return emptyList()
        // associateBy keeps the last row per unit. For a request of [B, A] with rows for A and B,
        // the result is [summary of B, summary of A]. A section id requested twice returns its
        // summary twice.
        val byUnit = read {
            queries.selectSectionSummaries(versionId.value, sectionIds.map { it.value })
                .executeAsList()
                .map { it.toDomain() }
        }.associateBy { it.unitId }
        // Order follows the requested section order; sections without a summary are skipped.
        return sectionIds.mapNotNull { byUnit[it] }
    }

    /**
     * executeAsOneOrNull throws if the query yields more than one row, so at most one
     * document-level summary per version is expected.
     */
    override suspend fun getDocumentSummary(versionId: DocumentVersionId): ExtractiveSummary? = read {
        queries.selectDocumentSummary(versionId.value).executeAsOneOrNull()?.toDomain()
    }

    override suspend fun replaceSummaries(
        versionId: DocumentVersionId,
        summaries: List<ExtractiveSummary>,
        summarizerVersion: String,
    ) {
        // If any insert throws, the transaction rolls back, so the delete and the generation bump
        // are undone with it.
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                database.transaction {
                    generations.bump(versionId, MaterializationCapability.summary(summarizerVersion), true)
                    // The delete runs before the inserts, so an empty summaries list clears the
                    // version's summaries.
                    queries.deleteSummariesForVersion(versionId.value)
                    summaries.forEach { summary ->
                        queries.insertSummary(
                            id = summary.id.value,
                            document_version_id = summary.documentVersionId.value,
                            unit_id = summary.unitId?.value,
                            level = summary.level.name,
                            method = summary.method.name,
                            text = summary.text,
                            source_unit_ids = json.encodeToString(
                                UNIT_IDS,
                                summary.sourceUnitIds.map { it.value },
                            ),
                            source_hash = summary.sourceHash,
                            sentence_count = summary.sentenceCount.toLong(),
                            summarizer_version = summary.summarizerVersion,
                            created_at = summary.createdAt.toEpochMilli(),
                        )
                    }
                }
            }
        }
        // Logged only after the transaction has committed and the lock is released. A failure
        // propagates before this line runs.
        logger.info("summaries_replaced", "versionId" to versionId.value, "count" to summaries.size)
    }

    override suspend fun listVersionsNeedingSummaries(summarizerVersion: String): List<DocumentVersionId> =
        read {
            queries.selectReadyVersionsNeedingSummaries(summarizerVersion).executeAsList()
                .map { DocumentVersionId(it) }
        }

    /**
     * Reads take no write lock. They only move the blocking query onto the IO dispatcher.
     */
    private suspend fun <T> read(block: () -> T): T = withContext(ioDispatcher) { block() }

    /**
     * valueOf throws for an enum name it does not recognise. sentence_count is narrowed from Long
     * with toInt, and created_at is read back as epoch milliseconds.
     */
    private fun Summary.toDomain() = ExtractiveSummary(
        id = SummaryId(id),
        documentVersionId = DocumentVersionId(document_version_id),
        unitId = unit_id?.let(::UnitId),
        level = SummaryLevel.valueOf(level),
        method = SummaryMethod.valueOf(method),
        text = text,
        sourceUnitIds = json.decodeFromString(UNIT_IDS, source_unit_ids).map(::UnitId),
        sourceHash = source_hash,
        sentenceCount = sentence_count.toInt(),
        summarizerVersion = summarizer_version,
        createdAt = Instant.ofEpochMilli(created_at),
    )

    private companion object {
        val json = Json
        val UNIT_IDS = ListSerializer(String.serializer())
    }
}
