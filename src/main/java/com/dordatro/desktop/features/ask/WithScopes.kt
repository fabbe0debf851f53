/*
 * Replaces the state's per-turn document scopes with the given map wholesale.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId

private class WithScopes {
    /**
     * The new map is not merged with earlier scopes.
     */
    operator fun invoke(
        state: AskUiState,
        scopes: Map<ChatTurnId, List<DocumentId>>,
    ): AskUiState = state.copy(turnScopes = scopes)
}
