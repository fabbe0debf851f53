/*
 * Records a rating, with an optional reason, for one message inside a transaction and returns the
 * stored feedback. It returns null when the message is missing or is not an assistant message.
 * Database errors surface as a ChatException carrying PersistenceFailure.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import java.util.UUID

internal class SetFeedbackOperation(
    private val repository: SqlDelightChatRepository,
    private val messageId: String,
    private val rating: AnswerRating,
    private val reason: FeedbackReason?,
) {
    suspend operator fun invoke(): AnswerFeedback? = try {
        repository.queries.transactionWithResult {
            val message = repository.queries.selectMessageById(messageId).executeAsOneOrNull()
            // Only a row whose role equals "ASSISTANT" accepts feedback. Any other role, or an
            // unknown id, returns null before anything is written.
            if (message == null || message.role != "ASSISTANT") {
                null
            } else {
                val existing = repository.queries.selectFeedbackForMessage(messageId).executeAsOneOrNull()
                // Reusing the existing feedback_id keeps the id stable when the same message is
                // rated again. A random UUID is created only for a message's first feedback.
                val feedbackId = existing?.feedback_id ?: UUID.randomUUID().toString()
                // Rating and reason are stored by enum name, so a null reason is written as null.
                repository.queries.upsertFeedback(
                    messageId,
                    feedbackId,
                    rating.name,
                    reason?.name,
                    repository.clock.instant(),
                )
                AnswerFeedback(
                    messageId = ChatMessageId(messageId),
                    feedbackId = feedbackId,
                    rating = rating,
                    reason = reason,
                )
            }
        }
    } catch (cause: ChatException) {
        throw cause
    } catch (cause: Exception) {
        throw ChatException(ChatError.PersistenceFailure, cause)
    }
}
