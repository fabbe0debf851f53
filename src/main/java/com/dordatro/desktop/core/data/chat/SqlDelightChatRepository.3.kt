package com.dordatro.desktop.core.data.chat

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.ChatPin
import com.dordatro.desktop.core.domain.chat.ChatPinOutcome
import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class SqlDelightChatRepository(
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    private val writeLock: DatabaseWriteLock,
    private val autoPinMarks: ChatAutoPinMarks? = null,
) : ChatRepository {

    /* Pins the thread for every brain whose auto-pin mark this call claims first. */
    private suspend fun autoPinFirstChat(brainIds: List<BrainId>, threadId: ChatThreadId) {
        // Without marks, auto-pinning is off and no brain is claimed.
        val marks = autoPinMarks ?: return
        for (brain in brainIds) {
            // Claiming before pinning leaves the mark claimed even when the pin outcome is not
            // Pinned, so that brain is not tried again here.
            if (!marks.claim(brain)) continue
            if (setChatPinned(brain, threadId, pinned = true) == ChatPinOutcome.Pinned) {
                logger.info(
                    "first_chat_auto_pinned",
                    "brainId" to brain.value,
                    "threadId" to threadId.value,
                )
            }
        }
    }

    override fun observeChatPins(): Flow<List<ChatPin>> = queries.selectAllPins()
        .asFlow()
        .mapToList(ioDispatcher)
        .map { rows -> rows.map { ChatPin(BrainId(it.brain_id), ChatThreadId(it.thread_id)) } }

    override suspend fun setChatPinned(
        brainId: BrainId,
        threadId: ChatThreadId,
        pinned: Boolean,
    ): ChatPinOutcome = writeLock.withWriteLock {
        // The write lock is taken before switching to the IO dispatcher, so pin writes are
        // serialized with other locked writes. The log runs after the lock is released.
        withContext(ioDispatcher) {
            applyChatPin(pinned, brainId, threadId)
        }
    }.also { outcome ->
        logger.info("chat_pin", "outcome" to outcome.name, "brainId" to brainId.value)
    }

    override fun observeLatestAnswerPreviews(): Flow<Map<ChatThreadId, String>> =
        queries.selectLatestAnswerPreviews()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.associate { ChatThreadId(it.thread_id) to it.content } }

    override fun observeFeedback(threadId: ChatThreadId): Flow<Map<ChatMessageId, AnswerFeedback>> =
        queries.selectFeedbackForThread(threadId.value)
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows ->
                rows.mapNotNull { feedbackOf(it.message_id, it.id, it.rating, it.reason) }
                    .associateBy { it.messageId }
            }

    override suspend fun setFeedback(
        messageId: ChatMessageId,
        rating: AnswerRating,
        reason: FeedbackReason?,
    ): AnswerFeedback = writeLock.withWriteLock {
        withContext(ioDispatcher) {
            applyFeedback(messageId, rating, reason)
        }
    }

    private fun feedbackOf(
        messageId: String,
        feedbackId: String,
        rating: String,
        reason: String?,
    ): AnswerFeedback? = AnswerRating.entries.find { it.name == rating }?.let { known ->
        AnswerFeedback(
            messageId = ChatMessageId(messageId),
            id = feedbackId,
            rating = known,
            reason = reason?.let { FeedbackReason.entries.find { r -> r.name == it } },
        )
    }

    override suspend fun getThread(id: ChatThreadId): ChatThread? = read {
        // A missing thread returns null before the brain and filter queries run.
        val thread = queries.selectThreadById(id.value).executeAsOneOrNull() ?: return@read null
        val scope = queries.selectThreadBrains(id.value).executeAsList().map { BrainId(it.brain_id) }
        val filter = scopeQueries.selectThreadDocumentFilter(id.value).executeAsList().map(::DocumentId)
        thread.toDomain(scope, filter)
    }

    override suspend fun updateThreadScope(threadId: ChatThreadId, scope: AgentKnowledgeScope) {
        writeMutation {
            // One timestamp is shared by added_at, the document filter and updatedAt, so all rows
            // from this update match.
            val now = System.currentTimeMillis()
            // Delete, inserts, filter upsert and updatedAt commit or roll back together, so a
            // failure never leaves the thread without its brains.
            scopeQueries.transaction {
                queries.deleteThreadBrains(threadId.value)
                // A null brainScope leaves the thread with no brains. Position keeps list order,
                // so [a, b] gives positions 0 and 1.
                scope.brainScope?.brainIds.orEmpty().forEachIndexed { index, id ->
                    queries.insertThreadBrain(
                        thread_id = threadId.value,
                        brain_id = id.value,
                        added_at = now,
                        position = index.toLong(),
                    )
                }
                scopeQueries.upsertThreadDocumentFilter(threadId.value, scope.documentScope, now)
                queries.updateThreadUpdatedAt(now, threadId.value)
            }
        }
        logger.info(
            "chat_thread_scope_updated",
            "threadId" to threadId.value,
            "scopeKind" to scope.kind.name,
            "scopeSize" to (scope.brainScope?.size ?: 0),
        )
    }

}
