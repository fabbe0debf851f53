/*
 * Marks a turn cancelled by delegating to the repository's conditional cancellation.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.ChatTurnId

internal suspend fun SendChatMessageUseCase.markTurnCancelled(turnId: ChatTurnId) {
    chatRepository.markTurnCancelledConditional(turnId)
}
