/*
 * Marks assistant messages whose turn is in the failed set as failed.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.ChatTurnId

/** Stamps the failed flags onto the assistant messages they belong to. */
private class WithFailed {
    operator fun invoke(
        state: AskUiState,
        failed: Set<ChatTurnId>,
    ): AskUiState =
        if (failed.isEmpty()) {
            // An empty set keeps any existing checkFailed flags unchanged.
            state
        } else {
            state.copy(
                messages =
                    state.messages.map {
                        // Otherwise every flag is rewritten, and user messages in failed turns get
                        // false.
                        it.copy(checkFailed = it.role == ChatRole.ASSISTANT && it.turnId in failed)
                    },
            )
        }
}
