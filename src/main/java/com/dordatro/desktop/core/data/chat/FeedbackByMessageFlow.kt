/*
 * Turns the feedback query flow for a thread into a map from message id to feedback. Each collect
 * call subscribes to the source once. Every emitted row list is run through the repository's
 * feedbackOf, and rows for which it returns null are dropped before the map is built and sent
 * downstream.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.database.workspace.SelectFeedbackForThread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps persisted feedback rows to the feedback of each message; rows without feedback are skipped. */
class FeedbackByMessageFlow(
    private val source: Flow<List<SelectFeedbackForThread>>,
    private val repository: SqlDelightChatRepository,
) : Flow<Map<ChatMessageId, AnswerFeedback>> {
    override suspend fun collect(collector: FlowCollector<Map<ChatMessageId, AnswerFeedback>>) {
        source.collect(Collector(collector, repository))
    }

    private class Collector(
        private val downstream: FlowCollector<Map<ChatMessageId, AnswerFeedback>>,
        private val repository: SqlDelightChatRepository,
    ) : FlowCollector<List<SelectFeedbackForThread>> {
        override suspend fun emit(value: List<SelectFeedbackForThread>) {
            val feedbacks = value.mapNotNull { row ->
                repository.feedbackOf(row.message_id, row.feedback_id, row.rating, row.reason)
            }
            // When two rows resolve to the same message id, the later feedback replaces the
            // earlier one.
            downstream.emit(feedbacks.associateBy { it.messageId })
        }
    }
}
