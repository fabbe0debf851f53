/*
 * Sets or clears one thread's pin for a brain inside a single database transaction and reports the
 * result as a ChatPinOutcome. Unpinning deletes with no checks. Pinning first requires the thread
 * to belong to the brain, and then requires a pin count below four.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatPinOutcome

internal class SetChatPinnedOutcome(
    private val repository: SqlDelightChatRepository,
    private val pinned: Boolean,
    private val brainId: String,
    private val threadId: String,
) {
    suspend operator fun invoke(): ChatPinOutcome = try {
        repository.queries.transactionWithResult {
            if (!pinned) {
                repository.queries.deletePin(brainId, threadId)
                ChatPinOutcome.Unpinned
            } else {
                val inScope = repository.queries.selectThreadBrains(threadId).executeAsList().any { it.brain_id == brainId }
                if (!inScope) {
                    ChatPinOutcome.NotInScope
                } else {
                    val count = repository.queries.countPinsForBrain(
                        brainId,
                    ).executeAsOne()
                    // A brain holds at most four pins.
                    if (count >= 4L) {
                        // Example: with four pins already stored, count is 4, so the call returns
                        // LimitReached and inserts nothing.
                        ChatPinOutcome.LimitReached
                    } else {
                        repository.queries.insertPin(brainId, threadId, repository.clock.instant())
                        ChatPinOutcome.Pinned
                    }
                }
            }
        }
    } catch (cause: ChatException) {
        // A ChatException is rethrown unchanged, so only other exceptions are wrapped as
        // PersistenceFailure.
        throw cause
    } catch (cause: Exception) {
        throw ChatException(ChatError.PersistenceFailure, cause)
    }
}
