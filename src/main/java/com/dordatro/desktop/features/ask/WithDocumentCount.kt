/*
 * Copies the state with scopeDocumentCount replaced; a null count is stored as given.
 */
package com.dordatro.desktop.features.ask

private class WithDocumentCount {
    operator fun invoke(state: AskUiState, documents: Int?): AskUiState = state.copy(scopeDocumentCount = documents)
}
