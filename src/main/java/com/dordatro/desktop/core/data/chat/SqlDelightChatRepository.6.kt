package com.dordatro.desktop.core.data.chat

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatTurn
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.domain.chat.TurnScopeBrain
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import java.time.Instant

@StabilityInferred(parameters = 0)
class SqlDelightChatRepository(
    private val clock: Clock,
    private val logger: Logger,
) : ChatRepository {

    // Puts a turn back into the running state so it can be restarted.
    override suspend fun markTurnRunning(turnId: ChatTurnId): Unit =
        writeMutation { stream -> markTurnRunningMutation(turnId = turnId.value, stream = stream) }
            .also {
                // Logging runs only after writeMutation returns, so a failed write is never logged
                // as a restart.
                logger.info(
                    "chat_turn_restarted",
                    "turnId" to turnId.value,
                )
            }

    // Fails turns that were left in the running state and are no longer being worked on.
    override suspend fun failAbandonedRunningTurns() {
        // The instant is read once before the write, so the mutation compares every running turn
        // against the same time.
        val now = clock.instant()
        writeMutation { stream ->
            failAbandonedRunningTurnsMutation(now = now, stream = stream)
        }
        logger.info("chat_abandoned_turns_failed")
    }

    override suspend fun getTurn(turnId: ChatTurnId): ChatTurn? = read {
        // A missing turn returns null before the scope and filter queries run; a found turn with
        // none gets empty lists.
        val row = queries.selectTurnById(turnId.value).executeAsOneOrNull() ?: return@read null
        val scopeIds = queries.selectTurnScope(turnId.value).executeAsList().map { BrainId(it.brain_id) }
        val filter = scopeQueries.selectTurnDocumentFilter(turnId.value)
            .executeAsList()
            .map { DocumentId(it) }
        row.toDomain(scopeIds, filter)
    }

    override suspend fun getTurnScopeSnapshot(turnId: ChatTurnId): List<TurnScopeBrain> =
        read {
            queries.selectTurnScope(turnId.value).executeAsList().map { row ->
                TurnScopeBrain(
                    brainId = BrainId(row.brain_id),
                    displayNameSnapshot = row.brain_display_name_snapshot,
                )
            }
        }

    override suspend fun getUserMessage(turnId: ChatTurnId): ChatMessage? = read {
        queries.selectMessageForTurn(turnId.value, ChatRole.USER.name)
            .executeAsOneOrNull()
            ?.toDomain()
    }

    // Selects the newest `limit` messages (newest first) and reverses them into
    // oldest-first order.
    override suspend fun getRecentMessages(threadId: ChatThreadId, limit: Int): List<ChatMessage> = read {
        queries.selectRecentMessages(threadId.value, limit.toLong()).executeAsList()
            .map { it.toDomain() }
            .reversed()
    }

    // Citations of the latest assistant message among the four most recent messages,
    // or an empty list when there is none.
    override suspend fun getLatestAssistantCitations(threadId: ChatThreadId): List<MessageCitation> =
        read {
            // Rows come newest first, so the first assistant match is the latest one among those
            // four.
            queries.selectRecentMessages(threadId.value, 4)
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
        val before: Instant = beforeTurnId
            ?.let { queries.selectTurnById(it.value).executeAsOneOrNull()?.created_at }
            ?: Instant.ofEpochMilli(Long.MAX_VALUE)
        val rows = queries.selectRecentTurnContext(threadId.value, before, turns.toLong())
            .executeAsList()
        // groupBy keeps turns in the order their first row appears, so the result follows the
        // query's row order and no extra sort is needed.
        rows.groupBy { it.turn_id }
            .map { (turnIdRaw, turnRows) ->
                val status = ChatTurnStatus.valueOf(turnRows.first().status)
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
                    messages.firstOrNull { it.role == ChatRole.ASSISTANT }
                } else {
                    null
                }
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

    override suspend fun renameThread(id: ChatThreadId, title: String) {
        val now = clock.instant()
        writeMutation { stream ->
            renameThreadMutation(id = id.value, title = title, now = now, stream = stream)
        }
        logger.info(
            "chat_thread_renamed",
            "threadId" to id.value,
        )
    }
}
