/*
 * Stores chat threads, turns, messages, citations, feedback and pins in the workspace database and
 * returns them as domain objects. Reads come back either as Flows that re-run when their tables
 * change or as suspend calls on the IO dispatcher. Every write takes the shared write lock, moves
 * to the IO dispatcher and opens one transaction. Each transaction helper gets the sync stream
 * chosen from the workspace manifest, so each changed thread, turn or message is recorded as a
 * sync mutation in that same transaction. A turn is created RUNNING and later becomes COMPLETED,
 * FAILED or CANCELLED; markTurnRunning reopens only failed or cancelled turns.
 */
package com.dordatro.desktop.core.data.chat

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dordatro.desktop.core.chat.WorkspaceLifecycleEpoch
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.database.mapping.SourceRangeSerialization
import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.chat.AnswerPresentation
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations
import com.dordatro.desktop.core.domain.chat.ChatPin
import com.dordatro.desktop.core.domain.chat.ChatPinOutcome
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.chat.ChatTitles
import com.dordatro.desktop.core.domain.chat.ChatTurn
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.ChatTurnWithUserMessage
import com.dordatro.desktop.core.domain.chat.CitationAnchor
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.chat.CompletionPreconditions
import com.dordatro.desktop.core.domain.chat.CompletionResult
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.chat.MessageCitationDraft
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.chat.TurnScopeBrain
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.knowledge.revision.GenerationStamp
import com.dordatro.desktop.core.knowledge.revision.MaterializationSnapshot
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.search.assemble.CitationSource
import com.dordatro.desktop.core.settings.AgentScopeConfig
import com.dordatro.desktop.core.sync.ChatMessageResources
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV2
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV2
import com.dordatro.desktop.core.sync.dto.ClarificationChoiceV2
import com.dordatro.desktop.core.sync.dto.SourceManifestEntryV2
import com.dordatro.desktop.core.sync.dto.TurnScopeBrainV1
import com.dordatro.desktop.database.workspace.ChatQueries
import com.dordatro.desktop.database.workspace.ChatScopeQueries
import com.dordatro.desktop.database.workspace.Chat_message
import com.dordatro.desktop.database.workspace.Chat_message_citation
import com.dordatro.desktop.database.workspace.Chat_message_citation_anchor
import com.dordatro.desktop.database.workspace.Chat_message_presentation
import com.dordatro.desktop.database.workspace.Chat_thread
import com.dordatro.desktop.database.workspace.Chat_turn
import com.dordatro.desktop.database.workspace.SelectAnchorsForMessage
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * SQLDelight-backed [ChatRepository]. Threads, their brain scope and their document filter are
 * observed as separate queries and combined into [ChatThread] domain objects.
 */
@StabilityInferred(parameters = 0)
class SqlDelightChatRepository(
    private val database: WorkspaceDatabase,
    internal val workspaceId: String,
    internal val clock: Clock,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    syncMutationGate: DatabaseWriteLock,
    syncMutationRecorder: SyncMutationRecorder,
    private val currentPrincipal: CurrentPrincipalProvider = CurrentPrincipalProvider.None,
    private val maxManifestEntries: Int = AgentScopeConfig().maxManifestEntries,
    /** Per-workspace epoch coordinator. Defaults to a fresh instance built on [writeLock]. */
    private val lifecycleEpoch: WorkspaceLifecycleEpoch = WorkspaceLifecycleEpoch(syncMutationGate),
    /** Auto-pin marks; null by default. */
    private val autoPinMarks: ChatAutoPinMarks? = null,
) : ChatRepository {
    /**
     * Alias of the constructor's gate. setChatPinned and setFeedback take it directly instead of
     * going through writeMutation, so they hold the lock but are handed no sync stream and open no
     * transaction here.
     */
    private val writeLock = syncMutationGate
    private val syncRecorder = syncMutationRecorder
    /**
     * A getter, so each access reads database.chatQueries again. It is internal rather than
     * private, like workspaceId, clock and feedbackOf, so the rest of the module can reach it; the
     * pin and feedback operation objects are given this repository.
     */
    internal val queries: ChatQueries get() = database.chatQueries

    /**
     * Holds the scope-related queries: document filters, manifests, anchors and clarification
     * choices. Flows and transactions use it alongside queries.
     */
    private val scopeQueries: ChatScopeQueries get() = database.chatScopeQueries

    /** Runs [block] under the database write lock on the IO dispatcher. */
    private suspend fun <T> writeMutation(block: (SyncStream) -> T): T =
        writeLock.withWriteLock {
            // The order is lock, then dispatcher, then transaction. The stream is resolved inside
            // the transaction, so a missing workspace manifest or team principal throws from
            // streamFor before block runs, and nothing is written.
            withContext(ioDispatcher) {
                // Helpers such as insertThreadTransaction open their own queries.transaction
                // inside this one; SQLDelight nests them into this outer transaction, so block's
                // writes and sync records commit or roll back together.
                database.transactionWithResult {
                    // Every mutation here is passed the workspace's private sync stream.
                    block(streamFor(workspaceId))
                }
            }
        }

    /** Runs [block] on the IO dispatcher, wrapping unexpected failures as persistence errors. */
    private suspend fun <T> read(block: () -> T): T =
        withContext(ioDispatcher) {
            // ChatException is rethrown as it is, so domain errors such as TurnNotFound reach
            // callers unchanged. Any other exception, such as a failing checkNotNull or valueOf on
            // a stored row, becomes PersistenceFailure and keeps its cause.
            try {
                block()
            } catch (e: ChatException) {
                throw e
            } catch (e: Exception) {
                throw ChatException(ChatError.PersistenceFailure, e)
            }
        }

    /**
     * combine emits nothing until each of the three queries has produced its first list, then
     * re-emits whenever any of them changes. A thread with no brain or filter rows gets empty
     * lists. For a BRAIN thread with no brains, scopeOf's fallback gives a null currentScope.
     */
    override fun observeThreads(workspaceId: WorkspaceId): Flow<List<ChatThread>> =
        combine(
            queries.selectThreadsForWorkspace().asFlow().mapToList(ioDispatcher),
            queries.selectAllThreadBrains().asFlow().mapToList(ioDispatcher),
            scopeQueries.selectAllThreadDocumentFilters().asFlow().mapToList(ioDispatcher),
        ) { threadRows, scopeRows, filterRows ->
            val scopeByThread = scopeRows.groupBy { it.thread_id }
            // groupBy keeps query order within each thread, so brains and filter documents keep
            // the order the queries return them in.
            val filterByThread = filterRows.groupBy { it.thread_id }
            threadRows.map { row ->
                row.toDomain(
                    scopeByThread[row.id].orEmpty().map { BrainId(it.brain_id) },
                    filterByThread[row.id].orEmpty().map { DocumentId(it.document_id) },
                )
            }
        }

    /**
     * Each thread's cited-source count arrives as a Long and is narrowed with toInt. A thread
     * missing from the query result has no entry, not a zero.
     */
    override fun observeCitedSourceCounts(workspaceId: WorkspaceId): Flow<Map<ChatThreadId, Int>> =
        queries
            .selectCitedSourceCountsByThread()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.associate { ChatThreadId(it.thread_id) to it.cited_sources.toInt() } }

    private companion object {
        /**
         * getLatestAssistantCitations looks only at this many newest messages. For example, if the
         * four newest messages in a thread are all user messages, it returns an empty list even
         * when an older assistant answer exists.
         */
        const val RECENT_FOR_CITATIONS = 4L
    }

    override fun observeMessages(threadId: ChatThreadId): Flow<List<ChatMessageWithCitations>> {
        // Passed as a raw string to every query below.
        val thread = threadId.value
        // A change to any of the four queries re-reads all of them in one transaction, so a
        // completed turn never shows its answer without its citations.
        return merge(
            queries.selectMessagesForThread(thread).asFlow(),
            queries.selectCitationsForThread(thread).asFlow(),
            scopeQueries.selectAnchorsForThread(thread).asFlow(),
            queries.selectPresentationsForThread(thread).asFlow(),
        ).map {
            // SQLDelight's asFlow emits once when collection starts, so the first collection
            // triggers up to four identical re-reads. The blocking transaction runs on the IO
            // dispatcher instead of the collector's context.
            withContext(ioDispatcher) {
                database.transactionWithResult {
                    // distinctUntilChanged below drops any re-read equal to the previous list, so
                    // the extra start-up emissions and unrelated table changes do not reach
                    // collectors twice.
                    messagesWithCitations(
                        queries.selectMessagesForThread(thread).executeAsList(),
                        queries.selectCitationsForThread(thread).executeAsList(),
                        scopeQueries.selectAnchorsForThread(thread).executeAsList(),
                        queries.selectPresentationsForThread(thread).executeAsList(),
                    )
                }
            }
        }.distinctUntilChanged()
    }

    /**
     * Joins the four row lists in memory. The result keeps messageRows order, and each message's
     * citations keep citationRows order. A message with no citations gets an empty list and no
     * presentation.
     */
    private fun messagesWithCitations(
        messageRows: List<Chat_message>,
        citationRows: List<Chat_message_citation>,
        anchorRows: List<Chat_message_citation_anchor>,
        presentationRows: List<Chat_message_presentation>,
    ): List<ChatMessageWithCitations> {
        // Group once and index by the composite keys so per-message lookups are
        // map accesses instead of nested scans.
        val citationsByMessage = citationRows.groupBy { it.message_id }
        // associate keeps the last document when two presentation rows share a message id.
        val presentationByMessage = presentationRows.associate { it.message_id to it.document }
        // A citation is identified by its message and its ordinal, so anchors are keyed by both.
        // For example, message m1 with citations 0 and 1 looks up (m1, 0) and (m1, 1) separately.
        val anchorsByCitation = anchorRows.groupBy { it.message_id to it.ordinal }
        return messageRows.map { messageRow ->
            val message = messageRow.toDomain()
            val citations = citationsByMessage[messageRow.id].orEmpty()
            val citationsWithAnchors = citations.map { citationRow ->
                val anchors = anchorsByCitation[citationRow.message_id to citationRow.ordinal].orEmpty()
                citationRow.toDomain(anchors.map { it.toAnchor() })
            }
            // No presentation when none is stored for the message.
            val presentation = presentationByMessage[messageRow.id]?.let(AnswerPresentation::decode)
            ChatMessageWithCitations(message, citationsWithAnchors, presentation)
        }
    }

    /**
     * Builds the domain thread first, so the returned object is exactly what is inserted. It then
     * writes the thread and its scope in one transaction and offers any first-chat brains to the
     * auto-pin step.
     */
    override suspend fun createThread(
        workspaceId: WorkspaceId,
        scope: AgentKnowledgeScope,
        title: String,
    ): ChatThread {
        // One instant feeds createdAt, updatedAt and the stored created_at, so they are equal
        // for a new thread.
        val now = clock.instant()
        // The id is generated here, before the lock is taken, so the same value goes into the row,
        // the sync record, the log and the return value.
        val thread =
            ChatThread(
                id = ChatThreadId.random(),
                workspaceId = workspaceId,
                title = title,
                currentScope = scope,
                createdAt = now,
                updatedAt = now,
            )
        // The write returns the brains this thread is the first chat of.
        val firstChatOf = writeMutation { stream -> insertThreadTransaction(scope, thread, now, stream) }
        // Runs after writeMutation has committed, so the thread row exists when it is pinned.
        // setChatPinned takes the write lock again by itself.
        autoPinFirstChat(firstChatOf, thread.id)
        // scopeSize is 0 for a scope with no brain scope.
        logger.info(
            "chat_thread_created",
            "threadId" to thread.id.value,
            "scopeKind" to scope.kind.name,
            "scopeSize" to (scope.brainScope?.size ?: 0),
        )
        return thread
    }

    /**
     * Replaces a thread's persisted coverage: the scope kind is updated, brain links
     * become the brains in scope order with `position` = index, and the document filter
     * the chosen documents. For a brain-less scope the brain and filter rows are only
     * cleared.
     */
    private fun writeThreadScope(threadId: String, scope: AgentKnowledgeScope) {
        // Called only inside the thread transactions. Deleting before inserting makes each call a
        // full replacement, so calling it twice with the same scope leaves the same rows.
        queries.updateThreadScopeKind(scope.kind.name, threadId)
        queries.deleteThreadBrains(threadId)
        scopeQueries.deleteThreadDocumentFilter(threadId)
        // Every scope that is not a Brain scope returns here. So deleteOrphanPins at the end runs
        // only when the new scope is a Brain scope.
        val brainScope = scope as? AgentKnowledgeScope.Brain ?: return
        // For example, brains [b2, b7] become rows (b2, 0) and (b7, 1), which keeps the chosen
        // order for later reads.
        brainScope.brainIds.forEachIndexed { index, brainId ->
            queries.insertThreadBrain(threadId, brainId.value, index.toLong())
        }
        // A null filter writes no filter rows. Read back, this gives an empty document list for
        // the thread.
        brainScope.documentFilter?.forEachIndexed { index, documentId ->
            scopeQueries.insertThreadDocumentFilter(threadId, documentId.value, index.toLong())
        }
        // Clears pins left orphaned by the new coverage.
        queries.deleteOrphanPins()
    }

    /* Pins the thread for every brain whose auto-pin mark this call claims first. */
    private suspend fun autoPinFirstChat(brainIds: List<BrainId>, threadId: ChatThreadId) {
        // With no marks configured, nothing is pinned automatically.
        val marks = autoPinMarks ?: return
        for (brain in brainIds) {
            // claim runs before pinning, so a brain's mark is used up even if the pin that follows
            // gives an outcome other than Pinned.
            if (!marks.claim(brain)) continue
            // Only a Pinned outcome is logged here; setChatPinned logs every outcome itself
            // anyway.
            if (setChatPinned(brain, threadId, pinned = true) == ChatPinOutcome.Pinned) {
                logger.info(
                    "first_chat_auto_pinned",
                    "brainId" to brain.value,
                    "threadId" to threadId.value,
                )
            }
        }
    }

    /**
     * Re-emits the full pin list on every pin table change, with each row wrapped into brain and
     * thread id types.
     */
    override fun observeChatPins(): Flow<List<ChatPin>> = queries.selectAllPins()
        .asFlow()
        .mapToList(ioDispatcher)
        .map { rows -> rows.map { ChatPin(BrainId(it.brain_id), ChatThreadId(it.thread_id)) } }

    /**
     * The pin work is done by an operation object that is given this repository and invoked with
     * (). The outcome is logged after the lock is released, using the outcome's name.
     */
    override suspend fun setChatPinned(
        brainId: BrainId,
        threadId: ChatThreadId,
        pinned: Boolean,
    ): ChatPinOutcome = writeLock.withWriteLock {
        withContext(ioDispatcher) {
            SetChatPinnedOutcome(this@SqlDelightChatRepository, pinned, brainId.value, threadId.value)()
        }
    }.also { outcome ->
        logger.info("chat_pin", "outcome" to outcome.name, "brainId" to brainId.value)
    }

    /**
     * Keyed by thread. A thread with no answer is absent from the map.
     */
    override fun observeLatestAnswerPreviews(): Flow<Map<ChatThreadId, String>> =
        queries.selectLatestAnswerPreviews()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.associate { ChatThreadId(it.thread_id) to it.preview } }

    /**
     * Rows whose rating no longer matches an AnswerRating entry are dropped by feedbackOf.
     * associateBy keeps the last feedback per message when the query returns more than one.
     */
    override fun observeFeedback(threadId: ChatThreadId): Flow<Map<ChatMessageId, AnswerFeedback>> =
        queries.selectFeedbackForThread(threadId.value)
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows ->
                rows.mapNotNull { feedbackOf(it.message_id, it.feedback_id, it.rating, it.reason) }
                    .associateBy { it.messageId }
            }

    /**
     * Like setChatPinned, this delegates to an operation object under the write lock. It can
     * return null, as declared by the operation's result type.
     */
    override suspend fun setFeedback(
        messageId: ChatMessageId,
        rating: AnswerRating,
        reason: FeedbackReason?,
    ): AnswerFeedback? = writeLock.withWriteLock {
        withContext(ioDispatcher) {
            SetFeedbackOperation(this@SqlDelightChatRepository, messageId.value, rating, reason)()
        }
    }

    /**
     * Converts stored strings to AnswerFeedback. An unknown rating name makes the whole result
     * null, while an unknown reason name only makes reason null and keeps the feedback. Matching
     * is by exact enum name.
     */
    internal fun feedbackOf(
        messageId: String,
        feedbackId: String,
        rating: String,
        reason: String?,
    ): AnswerFeedback? = AnswerRating.entries.find { it.name == rating }?.let { known ->
        AnswerFeedback(
            messageId = ChatMessageId(messageId),
            feedbackId = feedbackId,
            rating = known,
            reason = reason?.let { FeedbackReason.entries.find { r -> r.name == it } },
        )
    }

    /**
     * A missing thread returns null before the scope queries run.
     */
    override suspend fun getThread(id: ChatThreadId): ChatThread? = read {
        val thread = queries.selectThreadById(id.value).executeAsOneOrNull() ?: return@read null
        val scope = queries.selectThreadBrains(id.value).executeAsList().map { BrainId(it.brain_id) }
        // The filter query returns bare id strings, so they are wrapped directly with the
        // DocumentId constructor.
        val filter = scopeQueries.selectThreadDocumentFilter(id.value).executeAsList().map(::DocumentId)
        thread.toDomain(scope, filter)
    }

    /**
     * Validation and the existence check happen inside the transaction, and the log is written
     * only after a successful commit.
     */
    override suspend fun updateThreadScope(threadId: ChatThreadId, scope: AgentKnowledgeScope) {
        writeMutation { stream -> updateThreadScopeTransaction(threadId, scope, stream) }
        logger.info(
            "chat_thread_scope_updated",
            "threadId" to threadId.value,
            "scopeKind" to scope.kind.name,
            "scopeSize" to (scope.brainScope?.size ?: 0),
        )
    }

    // Manifest row decoded from either query path of resolveManifest.
    private class ManifestRow(
        val brainId: String,
        val documentId: String,
        val versionId: String?,
        val revision: String?,
    )

    /**
     * Either continues an existing thread or starts a new one titled from the question. A new
     * thread is created in its own write before the turn's write, so the two are separate
     * transactions.
     */
    override suspend fun createTurn(
        workspaceId: WorkspaceId,
        threadId: ChatThreadId?,
        scope: AgentKnowledgeScope,
        question: String,
    ): ChatTurn {
        val thread = if (threadId != null) {
            // An unknown thread id fails before any write happens.
            val existing = getThread(threadId) ?: throw ChatException(ChatError.ThreadNotFound(threadId))
            // A thread of another workspace is never continued from this one.
            if (existing.workspaceId != workspaceId) {
                // The error carries the requested brain ids, which form an empty list for a scope
                // with no brains.
                throw ChatException(ChatError.CrossWorkspaceScope(scope.brainScope?.brainIds.orEmpty()))
            }
            existing
        } else {
            // createThread checks the scope's brains against this workspace and may auto-pin the
            // new thread before the turn exists.
            createThread(workspaceId, scope, ChatTitles.deriveTitle(question))
        }
        /**
         * Only the turn is returned; the user message created with it is dropped here.
         */
        return createTurnWithUserMessage(thread.id, scope, question).turn
    }

    override suspend fun createTurnWithUserMessage(
        threadId: ChatThreadId,
        scope: AgentKnowledgeScope,
        question: String,
    ): ChatTurnWithUserMessage {
        // The ids and the instant are fixed before the lock is taken, so the turn and its user
        // message share one created time, and the log after the write uses the same ids.
        val now = clock.instant()
        val turnId = ChatTurnId.random()
        val messageId = ChatMessageId.random()
        return writeMutation { stream ->
            createTurnWithUserMessageTransaction(threadId, scope, turnId, now, messageId, question, stream)
        }.also {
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
        // The manifest hash is stored on the turn row. The same manifest.hash() value goes into
        // the ChatTurn that createTurnWithUserMessageTransaction returns.
        queries.updateTurnScopeKind(
            scope_kind = scope.kind.name,
            manifest_hash = manifest.hash(),
            id = turnId,
        )
        // Positions come from list index, so the snapshots keep the scope's brain order.
        snapshots.forEachIndexed { index, snapshot ->
            queries.insertTurnScope(
                turn_id = turnId,
                brain_id = snapshot.brainId.value,
                brain_display_name_snapshot = snapshot.displayNameSnapshot,
                position = index.toLong(),
            )
        }
        // Only a Brain scope can carry a document filter; a null filter writes no rows.
        if (scope is AgentKnowledgeScope.Brain) {
            scope.documentFilter?.forEachIndexed { index, documentId ->
                scopeQueries.insertTurnDocumentFilter(
                    turn_id = turnId,
                    document_id = documentId.value,
                    position = index.toLong(),
                )
            }
        }
        // Each entry pins a document version to the source revision it had when the turn started.
        // Later completion and readability checks compare against these rows.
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
        // For example, with a cap of 3 the bound is 4, so each brain returns at most 4 rows. One
        // brain alone with 4 or more rows is enough to exceed the cap.
        val bound = maxManifestEntries + 1L
        val documentFilter = scope.documentFilter
        // The filtered path loads every row for the chosen documents without a bound, then drops
        // rows from brains outside the scope before counting.
        val rows: List<ManifestRow> = if (documentFilter != null) {
            // Keep only rows whose brain_id is in scope.brainIds.
            val allowedBrainIds = scope.brainIds.map { it.value }.toSet()
            // This query is keyed by document only, so a document id that belongs to an unscoped
            // brain can still come back and is removed by the filter below.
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
            // flatMap concatenates brains in scope order, each brain's rows in query order. Two
            // brains each under the cap can still exceed it together, for example 2 plus 2 rows
            // against a cap of 3.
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
        // The check counts rows before unrevisioned ones are dropped. So with a cap of 3, four
        // rows of which one lacks a revision still throw ScopeTooLarge.
        if (rows.size > maxManifestEntries) {
            throw ChatException(
                ChatError.ScopeTooLarge(
                    size = rows.size,
                    maximum = maxManifestEntries,
                    kind = ChatError.ScopeTooLargeKind.DOCUMENTS,
                ),
            )
        }
        // Rows without a revision cannot be manifest entries: they are left out
        // of the manifest and counted in a warning.
        val unrevisioned = rows.count { it.revision == null }
        if (unrevisioned > 0) logger.warn("chat_manifest_unrevisioned_skipped", "count" to unrevisioned)
        // A missing version id also excludes a row; the warning above counts only missing
        // revisions.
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
        // May be empty when no row has both a version and a revision.
        return SourceManifest(entries)
    }

    /**
     * Reads the manifest frozen when the turn was created, with entries in the order the query
     * returns them.
     */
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
        // Looks up the current revision once per entry. For example, an entry frozen at revision r
        // counts only if its version is gone or now has a different revision.
        val manifest = scopeQueries.selectTurnManifest(turnId.value).executeAsList()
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
        // A choice's document version is optional and stays null when none was stored.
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

    /**
     * Ungated completion: it checks only that the turn exists, then writes the answer and sets the
     * turn COMPLETED whatever status it had. completeTurnConditional is the checked path.
     */
    override suspend fun completeTurn(
        turnId: ChatTurnId,
        assistantContent: String,
        citations: List<MessageCitationDraft>,
    ): ChatMessage = writeMutation { stream -> completeTurnTransaction(turnId, assistantContent, citations, stream) }
        .also { logger.info("chat_turn_completed", "turnId" to turnId.value, "citationCount" to citations.size) }

    /**
     * Completes [turnId] with [payload] subject to [preconditions] inside one
     * write mutation, and logs which [CompletionResult] the gate produced.
     */
    override suspend fun completeTurnConditional(
        turnId: ChatTurnId,
        payload: AcceptedPayload,
        preconditions: CompletionPreconditions,
    ): CompletionResult = writeMutation { stream ->
        completeTurnConditionalTransaction(turnId, preconditions, payload, stream)
    }.also {
        // it::class.simpleName logs names such as Committed or LostToRevision, so every gate
        // outcome is visible, including a rejected one.
        logger.info(
            "chat_turn_completion_gate",
            "turnId" to turnId.value,
            "result" to it::class.simpleName,
            "category" to payload.category.name,
        )
    }

    /**
     * The checks run in a fixed order and the first failure wins. For example, a turn that is
     * already COMPLETED reports AlreadyCompleted even if the epoch also moved. Any status other
     * than COMPLETED or RUNNING, such as FAILED or CANCELLED, counts as lost to cancellation.
     */
    private fun gateFailure(turnRow: Chat_turn, preconditions: CompletionPreconditions): CompletionResult? {
        if (turnRow.status == "COMPLETED") return CompletionResult.AlreadyCompleted
        if (turnRow.status != "RUNNING") return CompletionResult.LostToCancellation
        // A change of the workspace lifecycle epoch after the caller captured it rejects the
        // completion.
        if (lifecycleEpoch.current != preconditions.epoch) return CompletionResult.LostToRevocation
        // Every frozen entry must still point at the same revision. A deleted version reads as
        // null and fails. An empty manifest passes, because all() is true on an empty list.
        val pinsHeld = preconditions.manifest.entries.all { entry ->
            database.documentQueries.selectSourceRevisionForVersion(entry.documentVersionId.value)
                .executeAsOneOrNull()?.source_revision_id == entry.sourceRevisionId
        }
        if (!pinsHeld) return CompletionResult.LostToRevision
        // With no generation snapshot, the materialization check is skipped and counts as held.
        val stampsHeld = preconditions.generations?.let { snapshot ->
            !generationsMoved(snapshot)
        } ?: true
        if (!stampsHeld) return CompletionResult.LostToMaterialization
        // Null means every precondition held, and the caller goes on to commit.
        return null
    }

    /**
     * Returns true when any snapshot stamp differs from the stored generation and ready flag for
     * the same version and capability. For example, a snapshot stamp of generation 3 against a
     * stored generation 4 counts as moved.
     */
    private fun generationsMoved(snapshot: MaterializationSnapshot): Boolean {
        // With no version ids, the query is skipped; any stamp in the snapshot then finds no
        // stored value and counts as moved.
        val stored = if (snapshot.versionIds.isEmpty()) {
            emptyMap()
        } else {
            database.materializationGenerationQueries
                .selectGenerationsForVersions(snapshot.versionIds.map { it.value })
                .executeAsList()
                .associate { row ->
                    Pair(DocumentVersionId(row.document_version_id), row.capability) to
                        GenerationStamp(row.generation, row.ready)
                }
        }
        // Stored keys hold the raw capability string, so unwrap the snapshot's capability for the lookup.
        return snapshot.stamps.any { (key, stamp) -> stored[key.first to key.second.key] != stamp }
    }

    /**
     * Runs only after gateFailure returned null, inside the same transaction. For a clarification,
     * the choice rows are written before the assistant message; the message itself carries no
     * citations.
     */
    private fun commitPayload(
        turnRow: Chat_turn,
        payload: AcceptedPayload,
        stream: SyncStream,
    ): CompletionResult {
        val message = when (payload) {
            is AcceptedPayload.Answer -> writeAssistantPayload(
                turnRow.thread_id,
                ChatTurnId(turnRow.id),
                payload.content,
                payload.citations,
                stream,
                presentation = payload.presentation,
            )
            is AcceptedPayload.Clarification -> {
                // Choice positions come from the list index, and the sync payload later sends
                // choices with these positions.
                payload.choices.forEachIndexed { position, choice ->
                    scopeQueries.insertTurnChoice(
                        turn_id = turnRow.id,
                        position = position.toLong(),
                        choice_id = choice.choiceId,
                        reference_kind = choice.referenceKind,
                        reference_id = choice.referenceId,
                        document_version_id = choice.documentVersionId?.value,
                        source_revision_id = choice.sourceRevisionId,
                        alias = choice.alias,
                        display_snapshot = choice.displaySnapshot,
                    )
                }
                writeAssistantPayload(
                    turnRow.thread_id,
                    ChatTurnId(turnRow.id),
                    payload.content,
                    emptyList(),
                    stream,
                )
            }
        }
        // The choice-set handle is set only for clarifications and written as null for answers.
        queries.updateTurnAnswerCategory(
            answer_category = payload.category.name,
            choice_set_handle = (payload as? AcceptedPayload.Clarification)?.choiceSetHandle,
            id = turnRow.id,
        )
        // Only answers carry a check verdict; other payloads leave the column untouched.
        (payload as? AcceptedPayload.Answer)?.check?.let { check ->
            queries.updateTurnAnswerCheck(
                answer_check = check.name,
                id = turnRow.id,
            )
        }
        // writeAssistantPayload already recorded a turn upsert before the category, choices and
        // check were written. This second record carries the turn in its final state within the
        // same transaction.
        recordTurnUpsert(turnRow.id, stream)
        return CompletionResult.Committed(message, payload.category)
    }

    /**
     * Writes an assistant message + citations/anchors + turn completion +
     * thread touch with NO lifecycle gate.
     */
    private fun writeAssistantPayload(
        threadId: String,
        turnId: ChatTurnId,
        assistantContent: String,
        citations: List<MessageCitationDraft>,
        stream: SyncStream,
        presentation: AnswerPresentation? = null,
    ): ChatMessage {
        // One instant is used for the message's created_at, the turn's completed_at and the
        // thread's updated_at.
        val completedAt = clock.instant()
        val messageId = ChatMessageId.random()
        queries.insertMessage(
            id = messageId.value,
            thread_id = threadId,
            turn_id = turnId.value,
            role = ChatRole.ASSISTANT.name,
            content = assistantContent,
            created_at = completedAt,
        )
        // The presentation row is written only when a presentation is given, which commitPayload
        // does only for answers.
        presentation?.let { presented ->
            queries.insertPresentation(
                message_id = messageId.value,
                schema_version = presented.schemaVersion.toLong(),
                document = presented.encode(),
            )
        }
        // The list index becomes the citation ordinal. Anchors are stored under the same ordinal,
        // which is how messagesWithCitations and citationsWithAnchors find them again.
        citations.forEachIndexed { ordinal, draft ->
            queries.insertCitation(
                message_id = messageId.value,
                ordinal = ordinal.toLong(),
                source_label = draft.sourceLabel,
                brain_id = draft.brainId.value,
                brain_display_name_snapshot = draft.brainDisplayNameSnapshot,
                document_id = draft.source.documentId.value,
                document_version_id = draft.source.documentVersionId.value,
                display_name_snapshot = draft.source.documentDisplayName,
                source_range_type = SourceRangeSerialization.encodeType(draft.source.range),
                source_range_data = SourceRangeSerialization.encodeData(draft.source.range),
            )
            // Anchors are inserted right after their own citation row.
            draft.anchors.forEach { anchor -> insertAnchor(messageId.value, ordinal, anchor) }
        }
        // The status is set to COMPLETED without looking at the previous status; any gating
        // happens before this method is called.
        queries.updateTurnStatus(
            status = "COMPLETED",
            completed_at = completedAt,
            id = turnId.value,
        )
        // Touching the thread moves its updated time to the completion instant.
        queries.touchThread(updated_at = completedAt, id = threadId)
        // The message is recorded before the turn, and both records go into the caller's
        // transaction.
        recordMessageUpsert(messageId.value, stream)
        recordTurnUpsert(turnId.value, stream)
        return ChatMessage(
            id = messageId,
            threadId = ChatThreadId(threadId),
            turnId = turnId,
            role = ChatRole.ASSISTANT,
            content = assistantContent,
            createdAt = completedAt,
        )
    }

    /**
     * Attempts to cancel [turnId] and returns whether it was cancelled.
     */
    override suspend fun markTurnCancelledConditional(turnId: ChatTurnId): Boolean {
        // The cancel time is taken before waiting for the lock, so it records when the request was
        // made.
        val now = clock.instant()
        // False means the turn was not RUNNING; in that case nothing is written or recorded.
        return writeMutation { stream -> markTurnCancelledConditionalInTransaction(turnId.value, now, stream) }
            .also { logger.info("chat_turn_cancel_gate", "turnId" to turnId.value, "cancelled" to it) }
    }

    /**
     * Sets the status unconditionally through finalizeTurn, unlike markTurnCancelledConditional.
     */
    override suspend fun markTurnFailed(turnId: ChatTurnId) = finalizeTurn(turnId, ChatTurnStatus.FAILED)

    /**
     * Sets CANCELLED whatever the current status is, including COMPLETED.
     */
    override suspend fun markTurnCancelled(turnId: ChatTurnId) =
        finalizeTurn(turnId, ChatTurnStatus.CANCELLED)

    // Puts a turn back into the running state so it can be restarted.
    override suspend fun markTurnRunning(turnId: ChatTurnId): Unit =
        writeMutation { _ -> markTurnRunningInTransaction(turnId.value) }
            .also {
                // Logged only after the transaction commits; a turn that cannot be retried throws
                // before this point.
                logger.info(
                    "chat_turn_restarted",
                    "turnId" to turnId.value,
                )
            }

    // Fails turns that were left in the running state and are no longer being worked on.
    override suspend fun failAbandonedRunningTurns() {
        // The instant is shared by every turn failed in this one transaction.
        val now = clock.instant()
        writeMutation { stream ->
            failAbandonedRunningTurnsInTransaction(now, stream)
        }
        // The log does not include how many turns were failed.
        logger.info("chat_abandoned_turns_failed")
    }

    override suspend fun getTurn(turnId: ChatTurnId): ChatTurn? = read {
        val row = queries.selectTurnById(turnId.value).executeAsOneOrNull() ?: return@read null
        val scopeIds = queries.selectTurnScope(turnId.value).executeAsList().map { BrainId(it.brain_id) }
        // The filter query returns bare id strings, so each is wrapped into a DocumentId.
        val filter = scopeQueries.selectTurnDocumentFilter(turnId.value)
            .executeAsList()
            .map { DocumentId(it) }
        row.toDomain(scopeIds, filter)
    }

    override suspend fun getTurnScopeSnapshot(turnId: ChatTurnId): List<TurnScopeBrain> =
        read {
            // Display names are the snapshots taken when the turn started, not the brains' current
            // names.
            queries.selectTurnScope(turnId.value).executeAsList().map { row ->
                TurnScopeBrain(
                    brainId = BrainId(row.brain_id),
                    displayNameSnapshot = row.brain_display_name_snapshot,
                )
            }
        }

    /**
     * SQLDelight's executeAsOneOrNull throws when more than one row matches, and read turns that
     * into PersistenceFailure.
     */
    override suspend fun getUserMessage(turnId: ChatTurnId): ChatMessage? = read {
        queries.selectMessageForTurn(turnId.value, ChatRole.USER.name)
            .executeAsOneOrNull()
            ?.toDomain()
    }

    // Selects the newest `limit` messages (newest first) and reverses them into
    // oldest-first order.
    override suspend fun getRecentMessages(threadId: ChatThreadId, limit: Int): List<ChatMessage> = read {
        // For example, with limit 3 and messages m1 to m5, the query gives m5, m4, m3, and the
        // reversal returns m3, m4, m5.
        queries.selectRecentMessages(threadId.value, limit.toLong()).executeAsList()
            .map { it.toDomain() }
            .reversed()
    }

    // Citations of the latest assistant message among the four most recent messages,
    // or an empty list when there is none.
    override suspend fun getLatestAssistantCitations(threadId: ChatThreadId): List<MessageCitation> =
        read {
            // The list is newest first, so firstOrNull picks the newest assistant message among
            // the four.
            queries.selectRecentMessages(threadId.value, RECENT_FOR_CITATIONS)
                .executeAsList()
                .firstOrNull { it.role == ChatRole.ASSISTANT.name }
                ?.let { citationsWithAnchors(it.id) }
                ?: emptyList()
        }

    // Groups the context rows per turn, keeping their order. Turns are taken from before
    // the instant of beforeTurnId; when it is absent or has no row, fall back to a
    // far-future instant (i.e. include every prior turn).
    override suspend fun getRecentTurnContext(
        threadId: ChatThreadId,
        beforeTurnId: ChatTurnId?,
        turns: Int,
    ): List<PriorTurn> = read {
        // An unknown turn id falls back the same way as a null one.
        val before: Instant = beforeTurnId
            ?.let { queries.selectTurnById(it.value).executeAsOneOrNull()?.created_at }
            ?: Instant.ofEpochMilli(Long.MAX_VALUE)
        // turns limits the query; the grouping below works on whatever rows it returns.
        val rows = queries.selectRecentTurnContext(threadId.value, before, turns.toLong())
            .executeAsList()
        // groupBy keeps the order in which each turn first appears, and the order of rows within
        // each turn.
        rows.groupBy { it.turn_id }
            .map { (turnIdRaw, turnRows) ->
                val status = ChatTurnStatus.valueOf(turnRows.first().status)
                // A row with no message id adds no message, so a turn without messages gets none.
                // The other message columns must then be present, or checkNotNull throws and read
                // reports PersistenceFailure.
                val messages = turnRows.mapNotNull { row ->
                    val messageId = row.message_id ?: return@mapNotNull null
                    ChatMessage(
                        id = ChatMessageId(messageId),
                        threadId = ChatThreadId(checkNotNull(row.thread_id)),
                        turnId = ChatTurnId(turnIdRaw),
                        role = ChatRole.valueOf(checkNotNull(row.role)),
                        content = checkNotNull(row.content),
                        createdAt = checkNotNull(row.message_created_at),
                    )
                }
                // Citations are only taken from a completed turn; keep the assistant body only there.
                val assistant = if (status == ChatTurnStatus.COMPLETED) {
                    // Takes the first assistant message in row order.
                    messages.firstOrNull { it.role == ChatRole.ASSISTANT }
                } else {
                    null
                }
                // The user message is the first USER row and may be null. The citations are read
                // separately for the kept assistant message.
                PriorTurn(
                    turnId = ChatTurnId(turnIdRaw),
                    status = status,
                    answerCategory = turnRows.first().answer_category
                        ?.let { AnswerCategory.valueOf(it) },
                    user = messages.firstOrNull { it.role == ChatRole.USER },
                    assistant = assistant,
                    citations = assistant?.let { citationsWithAnchors(it.id.value) } ?: emptyList(),
                )
            }
    }

    /**
     * The instant becomes the thread's updated time and is taken before waiting for the lock.
     */
    override suspend fun renameThread(id: ChatThreadId, title: String) {
        val now = clock.instant()
        // A missing thread throws ThreadNotFound inside the transaction, so the log below is
        // skipped.
        writeMutation { stream ->
            renameThreadInTransaction(id.value, title, now, stream)
        }
        logger.info(
            "chat_thread_renamed",
            "threadId" to id.value,
        )
    }

    /**
     * Deletes and records a tombstone in one transaction. The tombstone is recorded whether or not
     * a row matched.
     */
    override suspend fun deleteThread(id: ChatThreadId) {
        writeMutation { stream ->
            deleteThreadInTransaction(id.value, stream)
        }
        logger.info("chat_thread_deleted", "threadId" to id.value)
    }

    /** Resolves the private sync stream for the active workspace. */

    internal fun streamFor(workspaceId: String): SyncStream =
        when (database.workspaceManifestQueries.selectManifest().executeAsOneOrNull()?.type) {
            "PERSONAL" -> SyncStream.AccountPrivate
            "TEAM" -> SyncStream.MemberPrivate(
                currentPrincipal.principalFor(workspaceId)?.let(::PrincipalId) ?: throw ChatException(ChatError.TeamPrincipalUnavailable),
            )
            else -> throw ChatException(ChatError.WorkspaceManifestUnavailable)
        }

    /**
     * Records a `chat_thread` upsert in the current transaction.
     * The scope flattens to its brain ids.
     */

    private fun recordThreadUpsert(
        threadId: String,
        stream: SyncStream,
    ) {
        // executeAsOne throws if the thread row is missing, so callers record only after inserting
        // or checking the thread.
        val thread = queries.selectThreadById(threadId).executeAsOne()
        val scopeBrains = queries.selectThreadBrains(threadId).executeAsList()
        val scopeFilter = scopeQueries.selectThreadDocumentFilter(threadId).executeAsList()
        // Brain ids keep query order. Timestamps are sent as epoch milliseconds.
        val payload = ChatThreadResourceV2(
            threadId = threadId,
            title = thread.title,
            scopeKind = thread.scope_kind,
            scopeBrainIds = scopeBrains.map { it.brain_id },
            documentFilter = scopeFilter,
            createdAtEpochMillis = thread.created_at.toEpochMilli(),
            updatedAtEpochMillis = thread.updated_at.toEpochMilli(),
        ).encode()
        // resourceVersion 2 goes with the V2 thread resource used for the payload.
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.CHAT_THREAD,
                entityId = threadId,
                operation = SyncOperation.UPSERT,
                stream = stream,
                resourceVersion = 2,
                payload = payload,
            ),
        )
    }

    /**
     * Records a `chat_turn` upsert with the scope snapshot, the source
     * manifest and any clarification choices.
     */

    private fun recordTurnUpsert(
        turnId: String,
        stream: SyncStream,
    ) {
        // Reads the turn back from the current transaction, so the payload reflects every write
        // made so far, including status changes.
        val turn = queries.selectTurnById(turnId).executeAsOne()
        // Scope positions are recomputed from list order, while manifest and choice positions
        // below come from their stored columns.
        val scope = queries.selectTurnScope(turnId).executeAsList()
            .mapIndexed { index, row ->
                TurnScopeBrainV1(row.brain_id, row.brain_display_name_snapshot, index)
            }
        val filter = scopeQueries.selectTurnDocumentFilter(turnId).executeAsList()
        val manifest = scopeQueries.selectTurnManifest(turnId).executeAsList()
            .map { row ->
                SourceManifestEntryV2(
                    position = row.position.toInt(),
                    brainId = row.brain_id,
                    documentId = row.document_id,
                    documentVersionId = row.document_version_id,
                    sourceRevisionId = row.source_revision_id,
                )
            }
        val choices = scopeQueries.selectTurnChoices(turnId).executeAsList()
            .map { row ->
                ClarificationChoiceV2(
                    position = row.position.toInt(),
                    choiceId = row.choice_id,
                    referenceKind = row.reference_kind,
                    referenceId = row.reference_id,
                    documentVersionId = row.document_version_id,
                    sourceRevisionId = row.source_revision_id,
                    alias = row.alias,
                    displaySnapshot = row.display_snapshot,
                )
            }
        // Null columns such as completed_at, answer category and check pass through as nulls in
        // the payload.
        val payload = ChatTurnResourceV2(
            turnId = turnId,
            threadId = turn.thread_id,
            status = turn.status,
            scopeKind = turn.scope_kind,
            scope = scope,
            documentFilter = filter,
            manifest = manifest,
            manifestHash = turn.manifest_hash,
            answerCategory = turn.answer_category,
            choiceSetHandle = turn.choice_set_handle,
            choiceSet = choices,
            answerCheck = turn.answer_check,
            createdAtEpochMillis = turn.created_at.toEpochMilli(),
            completedAtEpochMillis = turn.completed_at?.toEpochMilli(),
        ).encode()
        // Recorded as a full upsert, so calling it twice in one transaction, as commitPayload
        // does, records the turn twice.
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.CHAT_TURN,
                entityId = turnId,
                operation = SyncOperation.UPSERT,
                stream = stream,
                resourceVersion = 2,
                payload = payload,
            ),
        )
    }

    /** Records a `chat_message` upsert built by [ChatMessageResources]. */

    private fun recordMessageUpsert(
        messageId: String,
        stream: SyncStream,
    ) {
        // The builder is given the database and the message id, so both callers run this only
        // after inserting the message row.
        val payload = ChatMessageResources.of(database, messageId).encode()
        syncRecorder.recordInCurrentTransaction(
            LocalSyncMutation(
                entityType = SyncEntityType.CHAT_MESSAGE,
                entityId = messageId,
                operation = SyncOperation.UPSERT,
                stream = stream,
                resourceVersion = 2,
                payload = payload,
            ),
        )
    }

    /** Finalizes a turn as FAILED or CANCELLED inside one sync write. */
    private suspend fun finalizeTurn(turnId: ChatTurnId, status: ChatTurnStatus) {
        // The instant is taken before the lock and becomes completed_at.
        val at = clock.instant()
        writeMutation { stream ->
            finalizeTurnInTransaction(turnId.value, status, at, stream)
        }
        // Any status other than FAILED is logged as a cancellation; the two callers pass only
        // FAILED or CANCELLED.
        val event = when (status) { ChatTurnStatus.FAILED -> "chat_turn_failed"; else -> "chat_turn_cancelled" }
        logger.info(event, "turnId" to turnId.value)
    }

    /** Fails when a scoped brain is not found in this workspace. */
    private fun validateScopeWorkspace(scope: BrainScope) {
        // The query is given every scoped brain id, and the ids it returns form the set of matches
        // checked below.
        val matching = queries.selectScopeBrainWorkspaces(
            scope.brainIds.map { it.value },
        ).executeAsList().toSet()
        // For example, scope [b1, b2, b3] with matches {b1, b3} leaves [b2], and the error names
        // only b2. A scope with no brains leaves nothing unmatched.
        val unmatched = scope.brainIds.filter { id -> id.value !in matching }
        if (unmatched.isNotEmpty()) {
            throw ChatException(ChatError.ScopeBrainUnavailable(unmatched))
        }
    }

	/**
	 * Same wrapping as read, but it runs inline on the caller's thread with no dispatcher switch.
	 */
	private inline fun <T> translating(block: () -> T): T = try {
        block()
    } catch (exception: ChatException) {
        throw exception
    } catch (exception: Exception) {
        throw ChatException(ChatError.PersistenceFailure, exception)
    }

    /**
     * workspaceId here is the repository's own workspace string, so every thread read through this
     * repository is assigned to this workspace.
     */
    private fun Chat_thread.toDomain(scopeBrains: List<BrainId>, filter: List<DocumentId>) = ChatThread(
        id = ChatThreadId(id),
        workspaceId = WorkspaceId(workspaceId),
        title = title,
        currentScope = scopeOf(scope_kind, scopeBrains, filter, allowEmptyBrainFallback = true),
        createdAt = created_at,
        updatedAt = updated_at,
	)

    /**
     * A stored scope is required for a turn; the empty-brain fallback is turned off. An unknown
     * answer check name becomes null, while an unknown status or category name makes valueOf
     * throw.
     */
    private fun Chat_turn.toDomain(scopeBrains: List<BrainId>, filter: List<DocumentId>) = ChatTurn(
        id = ChatTurnId(id),
        threadId = ChatThreadId(thread_id),
        scope = scopeOf(scope_kind, scopeBrains, filter, allowEmptyBrainFallback = false)
            ?: throw ChatException(ChatError.PersistenceFailure),
        status = ChatTurnStatus.valueOf(status),
        createdAt = created_at,
        completedAt = completed_at,
        answerCategory = answer_category?.let(AnswerCategory::valueOf),
        manifestHash = manifest_hash,
        choiceSetHandle = choice_set_handle,
        answerCheck = answer_check?.let { v -> AnswerCheck.entries.firstOrNull { it.name == v } },
	)

    /**
     * The kind strings match the scope.kind.name values written by writeThreadScope and
     * writeTurnScope. An unrecognised kind throws PersistenceFailure. Only a BRAIN kind with no
     * brains and the fallback allowed returns null from this method.
     */
    private fun scopeOf(
        kind: String,
        brainIds: List<BrainId>,
        documentIds: List<DocumentId>,
        allowEmptyBrainFallback: Boolean,
    ): AgentKnowledgeScope? = when (kind) {
        "NO_KNOWLEDGE_SCOPE" -> AgentKnowledgeScope.NoKnowledgeScope
        "BRAIN" -> if (brainIds.isEmpty() && allowEmptyBrainFallback) {
            null
        } else {
            AgentKnowledgeScope.of(
                BrainScope.of(brainIds),
                documentIds,
            )
        }
        else -> throw ChatException(ChatError.PersistenceFailure)
    }

    /**
     * valueOf throws on an unknown role name; inside read, that surfaces as PersistenceFailure.
     */
    private fun Chat_message.toDomain(): ChatMessage =
        ChatMessage(
            id = ChatMessageId(id),
            threadId = ChatThreadId(thread_id),
            turnId = ChatTurnId(turn_id),
            role = ChatRole.valueOf(role),
            content = content,
            createdAt = created_at,
        )

    /**
     * Anchors default to empty for callers that do not join them.
     */
    private fun Chat_message_citation.toDomain(
        anchors: List<CitationAnchor> = emptyList(),
    ): MessageCitation =
        MessageCitation(
            messageId = ChatMessageId(message_id),
            ordinal = ordinal.toInt(),
            sourceLabel = source_label,
            brainId = BrainId(brain_id),
            brainDisplayNameSnapshot = brain_display_name_snapshot,
            source = CitationSource(
                documentId = DocumentId(document_id),
                documentVersionId = DocumentVersionId(document_version_id),
                documentDisplayName = display_name_snapshot,
                range = SourceRangeSerialization.decode(
                    source_range_type,
                    source_range_data,
                ),
            ),
            anchors = anchors,
        )

    /**
     * A single-message version of messagesWithCitations. The message is fixed, so anchors are
     * grouped by ordinal alone. Citations keep query order.
     */
    private fun citationsWithAnchors(messageId: String): List<MessageCitation> {
        val anchorsByOrdinal = scopeQueries
            .selectAnchorsForMessage(messageId)
            .executeAsList()
            .groupBy { it.ordinal }
        return queries.selectCitationsForMessage(messageId).executeAsList()
            .map { row ->
                row.toDomain(
                    anchors = anchorsByOrdinal[row.ordinal]
                        .orEmpty()
                        .map { it.toAnchor() },
                )
            }
    }

    /**
     * The ordinal links the anchor to its citation row of the same message.
     */
    private fun insertAnchor(messageId: String, ordinal: Int, anchor: CitationAnchor) {
        scopeQueries.insertCitationAnchor(
            message_id = messageId,
            ordinal = ordinal.toLong(),
            occurrence = anchor.occurrence.toLong(),
            claim_id = anchor.claimId,
            source_revision_id = anchor.sourceRevisionId,
            unit_id = anchor.unitId.value,
            char_start = anchor.charStart.toLong(),
            char_end = anchor.charEnd.toLong(),
            handle_version = anchor.handleVersion.toLong(),
            integrity_hash = anchor.integrityHash,
        )
    }

    /**
     * Converts a row read from the anchor table, the row type that observeMessages gets from
     * selectAnchorsForThread.
     */
    private fun Chat_message_citation_anchor.toAnchor(): CitationAnchor = CitationAnchor(
        occurrence = occurrence.toInt(),
        claimId = claim_id,
        sourceRevisionId = source_revision_id,
        unitId = UnitId(unit_id),
        charStart = char_start.toInt(),
        charEnd = char_end.toInt(),
        handleVersion = handle_version.toInt(),
        integrityHash = integrity_hash,
    )

    /**
     * Same mapping as above, for the result type of selectAnchorsForMessage, which is a different
     * generated class.
     */
    private fun SelectAnchorsForMessage.toAnchor(): CitationAnchor = CitationAnchor(
        occurrence = occurrence.toInt(),
        claimId = claim_id,
        sourceRevisionId = source_revision_id,
        unitId = UnitId(unit_id),
        charStart = char_start.toInt(),
        charEnd = char_end.toInt(),
        handleVersion = handle_version.toInt(),
        integrityHash = integrity_hash,
    )

    /** Inserts the thread and its scope; returns the scope brains that had no thread before. */
    private fun insertThreadTransaction(
        scope: AgentKnowledgeScope,
        thread: ChatThread,
        now: Instant,
        stream: SyncStream,
    ): List<BrainId> = queries.transactionWithResult {
        // Validation runs first, so a brain outside the workspace fails before anything is
        // written.
        scope.brainScope?.let(::validateScopeWorkspace)
        // Counted before the insert, so the new thread does not count itself. For example, scope
        // [b1, b2] where b1 has no threads and b2 has two returns [b1].
        val firsts = scope.brainScope?.brainIds.orEmpty().filter { brainId ->
            queries.countThreadsForBrain(brainId.value).executeAsOne() == 0L
        }
        // The created and updated times are set to the same instant.
        queries.insertThread(thread.id.value, thread.title, now, now)
        writeThreadScope(thread.id.value, scope)
        // Recorded after the scope is written, so the payload includes the new brains and filter.
        recordThreadUpsert(thread.id.value, stream)
        firsts
    }

    private fun updateThreadScopeTransaction(
        threadId: ChatThreadId,
        scope: AgentKnowledgeScope,
        stream: SyncStream,
    ) {
        queries.transaction {
            // Checks existence before any write, so an unknown id changes nothing.
            if (queries.selectThreadById(threadId.value).executeAsOneOrNull() == null) {
                throw ChatException(ChatError.ThreadNotFound(threadId))
            }
            // A scope with no brain scope skips validation.
            scope.brainScope?.let(::validateScopeWorkspace)
            writeThreadScope(threadId.value, scope)
            recordThreadUpsert(threadId.value, stream)
        }
    }

    private fun createTurnWithUserMessageTransaction(
        threadId: ChatThreadId,
        scope: AgentKnowledgeScope,
        turnId: ChatTurnId,
        now: Instant,
        messageId: ChatMessageId,
        question: String,
        stream: SyncStream,
    ): ChatTurnWithUserMessage = queries.transactionWithResult {
        // All checks, the brain snapshots and the manifest, which can throw ScopeTooLarge, come
        // before insertTurn. A failure therefore leaves no turn or message behind.
        if (queries.selectThreadById(threadId.value).executeAsOneOrNull() == null) {
            throw ChatException(ChatError.ThreadNotFound(threadId))
        }
        val brain = scope as? AgentKnowledgeScope.Brain
        // Snapshot the brain names as they are when the turn starts.
        val snapshots = brain?.brainIds.orEmpty().map { brainId ->
            val brainRow = database.brainQueries.selectBrainById(brainId.value).executeAsOneOrNull()
                ?: throw ChatException(ChatError.ScopeBrainUnavailable(listOf(brainId)))
            TurnScopeBrain(brainId, brainRow.name)
        }
        // A scope that is not a Brain scope gets the empty manifest, and its hash is still stored.
        val manifest = if (brain == null) SourceManifest.EMPTY else resolveManifest(brain)
        // The turn row must exist before writeTurnScope updates its scope kind and hash.
        queries.insertTurn(turnId.value, threadId.value, "RUNNING", now)
        writeTurnScope(turnId.value, scope, snapshots, manifest)
        // The question is stored as the USER message under the same turn and instant.
        queries.insertMessage(messageId.value, threadId.value, turnId.value, "USER", question, now)
        // The turn is recorded before its user message, and both are recorded after all their rows
        // are written.
        recordTurnUpsert(turnId.value, stream)
        recordMessageUpsert(messageId.value, stream)
        // Built from the inputs rather than read back. Its manifestHash equals the stored one
        // because both come from manifest.hash().
        ChatTurnWithUserMessage(
            ChatTurn(
                id = turnId,
                threadId = threadId,
                scope = scope,
                status = ChatTurnStatus.RUNNING,
                createdAt = now,
                completedAt = null,
                manifestHash = manifest.hash(),
            ),
            ChatMessage(
                id = messageId,
                threadId = threadId,
                turnId = turnId,
                role = ChatRole.USER,
                content = question,
                createdAt = now,
            ),
        )
    }

    private fun completeTurnTransaction(
        turnId: ChatTurnId,
        assistantContent: String,
        citations: List<MessageCitationDraft>,
        stream: SyncStream,
    ): ChatMessage = queries.transactionWithResult {
        // Only existence is checked; there is no status or precondition gate.
        val turnRow = queries.selectTurnById(turnId.value).executeAsOneOrNull()
            ?: throw ChatException(ChatError.TurnNotFound(turnId))
        writeAssistantPayload(turnRow.thread_id, turnId, assistantContent, citations, stream)
    }

    private fun completeTurnConditionalTransaction(
        turnId: ChatTurnId,
        preconditions: CompletionPreconditions,
        payload: AcceptedPayload,
        stream: SyncStream,
    ): CompletionResult = queries.transactionWithResult {
        // An unknown turn throws TurnNotFound before the gate runs.
        val turnRow = queries.selectTurnById(turnId.value).executeAsOneOrNull()
            ?: throw ChatException(ChatError.TurnNotFound(turnId))
        // A failed precondition wins; otherwise the payload is committed.
        gateFailure(turnRow, preconditions) ?: commitPayload(turnRow, payload, stream)
    }

    private fun markTurnCancelledConditionalInTransaction(turnId: String, now: Instant, stream: SyncStream): Boolean =
        queries.transactionWithResult {
            val row = queries.selectTurnById(turnId).executeAsOneOrNull()
                ?: throw ChatException(ChatError.TurnNotFound(ChatTurnId(turnId)))
            // Any non-RUNNING status returns false without writing or recording anything.
            if (row.status != ChatTurnStatus.RUNNING.name) return@transactionWithResult false
            // completed_at is set to the cancel instant.
            queries.updateTurnStatus(status = ChatTurnStatus.CANCELLED.name, completed_at = now, id = turnId)
            recordTurnUpsert(turnId, stream)
            true
        }

    private fun markTurnRunningInTransaction(turnId: String) {
        queries.transaction {
            val row = queries.selectTurnById(turnId).executeAsOneOrNull()
                ?: throw ChatException(ChatError.TurnNotFound(ChatTurnId(turnId)))
            // valueOf throws on an unknown stored status.
            val status = ChatTurnStatus.valueOf(row.status)
            // Only FAILED or CANCELLED turns can be restarted; RUNNING or COMPLETED throw
            // TurnNotRetryable with the current status.
            if (status != ChatTurnStatus.FAILED && status != ChatTurnStatus.CANCELLED) {
                throw ChatException(ChatError.TurnNotRetryable(ChatTurnId(turnId), status))
            }
            // Clearing completed_at marks the turn as unfinished again.
            queries.updateTurnStatus(status = ChatTurnStatus.RUNNING.name, completed_at = null, id = turnId)
        }
    }

    private fun failAbandonedRunningTurnsInTransaction(now: Instant, stream: SyncStream) {
        queries.transaction {
            // The ids are read before the update; afterwards these turns are no longer RUNNING and
            // could not be found this way.
            val abandoned = queries.selectRunningTurnIds().executeAsList()
            queries.failRunningTurns(completed_at = now)
            // Recorded after the update, so each payload carries the new status and completion
            // time.
            abandoned.forEach { recordTurnUpsert(it, stream) }
        }
    }

    private fun renameThreadInTransaction(id: String, title: String, now: Instant, stream: SyncStream) {
        queries.transaction {
            // An unknown thread throws before the title changes.
            queries.selectThreadById(id).executeAsOneOrNull()
                ?: throw ChatException(ChatError.ThreadNotFound(ChatThreadId(id)))
            // Renaming also moves the thread's updated time.
            queries.updateThreadTitle(title = title, updated_at = now, id = id)
            recordThreadUpsert(id, stream)
        }
    }

    private fun deleteThreadInTransaction(id: String, stream: SyncStream) {
        queries.transaction {
            queries.deleteThread(id)
            // A tombstone carries an empty payload. It is recorded at version 2, the same as the
            // thread upserts.
            syncRecorder.recordInCurrentTransaction(
                LocalSyncMutation(SyncEntityType.CHAT_THREAD, id, SyncOperation.TOMBSTONE, stream, 2, ByteArray(0)),
            )
        }
    }

    private fun finalizeTurnInTransaction(turnId: String, status: ChatTurnStatus, now: Instant, stream: SyncStream) {
        queries.transaction {
            // Only existence is checked; the current status is not.
            queries.selectTurnById(turnId).executeAsOneOrNull()
                ?: throw ChatException(ChatError.TurnNotFound(ChatTurnId(turnId)))
            // Overwrites whatever status the turn had, and sets completed_at to the given instant.
            queries.updateTurnStatus(status = status.name, completed_at = now, id = turnId)
            recordTurnUpsert(turnId, stream)
        }
    }
}
