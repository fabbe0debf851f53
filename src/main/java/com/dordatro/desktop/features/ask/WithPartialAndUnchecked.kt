package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.ChatTurnId

/**
 * Stamps the partial / unchecked flags onto the assistant messages they belong to. A no-op when
 * neither set is populated, so the message list is not rebuilt.
 */
private class WithPartialAndUnchecked {
    operator fun invoke(state: AskUiState, pair: Pair<Set<ChatTurnId>, Set<ChatTurnId>>): AskUiState {
        val (partial, unchecked) = pair
        // With both sets empty, flags already on messages stay as they are; otherwise every
        // message's flags are recomputed.
        if (partial.isEmpty() && unchecked.isEmpty()) return state
        return state.copy(
            messages =
                state.messages.map {
                    // Non-assistant messages always get both flags false, even when their turnId
                    // is listed.
                    val answer = it.role == ChatRole.ASSISTANT
                    it.copy(
                        partial = answer && it.turnId in partial,
                        notChecked = answer && it.turnId in unchecked,
                    )
                },
        )
    }
}
