package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatTurnWithUserMessage
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.chat.TurnScopeBrain
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock

/**
 * maxManifestEntries is the largest number of manifest rows a Brain scope may resolve to before
 * ScopeTooLarge is thrown.
 */
class SqlDelightChatRepository(
    private val database: WorkspaceDatabase,
    private val clock: Clock,
    private val logger: Logger,
    private val maxManifestEntries: Int,
) : ChatRepository {
    private companion object

    // Manifest row decoded from either query path of resolveManifest.
    private class ManifestRow(
        val brainId: String,
        val documentId: String,
        val versionId: String?,
        val revision: String?,
    )

    override suspend fun createTurnWithUserMessage(
        threadId: ChatThreadId,
        scope: AgentKnowledgeScope,
        question: String,
    ): ChatTurnWithUserMessage {
        /**
         * One instant is used for the turn start, the message time and the returned DTO, so all
         * three strings are identical.
         */
        val now = clock.instant()
        val turnId = ChatTurnId.random()
        val messageId = ChatMessageId.random()
        /**
         * The turn row and its user message are inserted in one transaction, so a stored turn
         * always has its first message.
         */
        return writeMutation { stream ->
            queries.transactionWithResult {
                queries.insertTurn(
                    id = turnId.value,
                    thread_id = threadId.value,
                    state = "ACTIVE",
                    scope_kind = scope.kind.name,
                    source_set_hash = null,
                    started_at_rfc3339 = now.toString(),
                    finished_at_rfc3339 = null,
                    failure_message = null,
                    row_version = 1,
                    sync_stream = stream.value,
                )
                // The question is always message 0 of its turn.
                queries.insertMessage(
                    id = messageId.value,
                    turn_id = turnId.value,
                    thread_id = threadId.value,
                    sequence = 0,
                    role = ChatMessageRole.USER.name,
                    content = question,
                    occurred_at_rfc3339 = now.toString(),
                    row_version = 1,
                    sync_stream = stream.value,
                )
                // The result is built from the inserted values rather than read back, so it
                // matches what was written.
                ChatTurnWithUserMessage(
                    turnId = turnId,
                    userMessage = ChatMessageDto(
                        messageId = messageId,
                        turnId = turnId,
                        role = ChatMessageRole.USER,
                        content = question,
                        sequenceInTurn = 0,
                        createdAtRfc3339 = now.toString(),
                    ),
                )
            }
        }.also {
            // This runs only after writeMutation returns, so a failed write is never logged as
            // created.
            logger.info(
                "chat_turn_created",
                "turnId" to turnId.value,
                "threadId" to threadId.value,
                "scopeKind" to scope.kind.name,
            )
        }
    }

    // Persists the resolved knowledge scope of an existing turn: the scope kind
    // and manifest hash, the per-brain snapshots, the document filter (Brain
    // scope only), and the source manifest entries, each in list order.
    private fun writeTurnScope(
        turnId: String,
        scope: AgentKnowledgeScope,
        snapshots: List<TurnScopeBrain>,
        manifest: SourceManifest,
    ) {
        queries.updateTurnScopeKind(
            scope_kind = scope.kind.name,
            source_set_hash = manifest.hash(),
            id = turnId,
        )
        // The list index is stored as position, so brain order survives a reload. The same applies
        // to the filter and the manifest entries below.
        snapshots.forEachIndexed { index, snapshot ->
            queries.insertTurnScope(
                turn_id = turnId,
                brain_id = snapshot.brainId.value,
                display_name_snapshot = snapshot.displayNameSnapshot,
                position = index.toLong(),
            )
        }
        if (scope is AgentKnowledgeScope.Brain) {
            // A null filter and an empty filter both write no filter rows.
            scope.documentFilter?.forEachIndexed { index, documentId ->
                scopeQueries.insertTurnDocumentFilter(
                    turn_id = turnId,
                    document_id = documentId.value,
                    position = index.toLong(),
                )
            }
        }
        manifest.entries.forEachIndexed { index, entry ->
            scopeQueries.insertTurnManifestEntry(
                turn_id = turnId,
                position = index.toLong(),
                brain_id = entry.brainId.value,
                document_id = entry.documentId.value,
                document_version_id = entry.documentVersionId.value,
                source_revision_id = entry.sourceRevisionId,
            )
        }
    }

    // Collects the manifest rows of every document in the scope, tagged with
    // its brain. The unfiltered path asks each brain for at most cap + 1 rows,
    // so an over-cap scope is detected without loading all of it.
    private fun resolveManifest(scope: AgentKnowledgeScope.Brain): SourceManifest {
        // Adding 1L makes the bound a Long, so a cap of Int.MAX_VALUE cannot overflow. For
        // example, a cap of 500 gives a bound of 501 rows per brain.
        val bound = maxManifestEntries + 1L
        val documentFilter = scope.documentFilter
        // Only the unfiltered path limits rows in the query. With a document filter, every
        // matching row is loaded and then narrowed to scope.brainIds in memory before the cap
        // check.
        val rows: List<ManifestRow> = if (documentFilter != null) {
            // Keep only rows whose brain_id is in scope.brainIds.
            val allowedBrainIds = scope.brainIds.map { it.value }.toSet()
            database.documentQueries.selectManifestEntriesForDocuments(
                documentFilter.map { it.value },
            )
                .executeAsList()
                .filter { it.brain_id in allowedBrainIds }
                .map {
                    ManifestRow(
                        brainId = it.brain_id,
                        documentId = it.document_id,
                        versionId = it.document_version_id,
                        revision = it.source_revision_id,
                    )
                }
        } else {
            // flatMap keeps brain order, then each query's row order. The brain id comes from the
            // loop, not the row.
            scope.brainIds.flatMap { brainId ->
                database.documentQueries.selectManifestEntriesForBrain(brainId.value, bound)
                    .executeAsList()
                    .map {
                        ManifestRow(
                            brainId = brainId.value,
                            documentId = it.document_id,
                            versionId = it.document_version_id,
                            revision = it.source_revision_id,
                        )
                    }
            }
        }
        // The cap is checked before rows without a revision are dropped, so those rows count
        // toward it. On the unfiltered path each brain returns at most the bound, so documentCount
        // may be lower than the true total.
        if (rows.size > maxManifestEntries) {
            throw ChatException(
                ChatError.ScopeTooLarge(
                    documentCount = rows.size,
                    maxDocuments = maxManifestEntries,
                    kind = ChatError.ScopeTooLargeKind.DOCUMENTS,
                ),
            )
        }
        // Rows without a revision cannot be manifest entries: they are left out
        // of the manifest and counted in a warning.
        val unrevisioned = rows.count { it.revision == null }
        if (unrevisioned > 0) logger.warn("chat_manifest_unrevisioned_skipped", "count" to unrevisioned)
        val entries = rows.mapNotNull { row ->
            val versionId = row.versionId ?: return@mapNotNull null
            val revision = row.revision ?: return@mapNotNull null
            SourceManifestEntry(
                brainId = BrainId(row.brainId),
                documentId = DocumentId(row.documentId),
                documentVersionId = DocumentVersionId(versionId),
                sourceRevisionId = revision,
            )
        }
        return SourceManifest(entries)
    }

    override suspend fun getTurnManifest(turnId: ChatTurnId): SourceManifest = read {
        val entries = scopeQueries.selectTurnManifest(turnId.value).executeAsList().map { row ->
            SourceManifestEntry(
                brainId = BrainId(row.brain_id),
                documentId = DocumentId(row.document_id),
                documentVersionId = DocumentVersionId(row.document_version_id),
                sourceRevisionId = row.source_revision_id,
            )
        }
        SourceManifest(entries)
    }

    // Counts the manifest entries whose frozen source revision no longer matches
    // the current revision of their document version.
    override suspend fun countManifestEntriesNoLongerReadable(turnId: ChatTurnId): Int = read {
        val manifest = scopeQueries.selectTurnManifest(turnId.value).executeAsList()
        // A turn with no manifest rows gives 0.
        manifest.count { entry ->
            val current = database.documentQueries
                .selectSourceRevisionForVersion(entry.document_version_id)
                .executeAsOneOrNull()
            // Unreadable: version deleted, or its revision no longer matches the frozen entry.
            current?.source_revision_id != entry.source_revision_id
        }
    }

    // Reads a turn's stored clarification choices as domain objects.
    override suspend fun getTurnChoices(turnId: ChatTurnId): List<ClarificationChoice> = read {
        // A missing document_version_id stays null rather than becoming an empty id.
        scopeQueries.selectTurnChoices(turnId.value).executeAsList()
            .map { row ->
                ClarificationChoice(
                    choiceId = row.choice_id,
                    referenceKind = row.reference_kind,
                    referenceId = row.reference_id,
                    documentVersionId = row.document_version_id?.let(::DocumentVersionId),
                    sourceRevisionId = row.source_revision_id,
                    alias = row.alias,
                    displaySnapshot = row.display_snapshot,
                )
            }
    }

}
