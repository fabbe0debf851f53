package com.dordatro.desktop.features.ask

/** Folds the feedback-notes summary into [state]. */
private class WithNotes {
    /**
     * Replaces the whole notes summary; nothing from the previous one is kept.
     */
    operator fun invoke(
        state: AskUiState,
        notes: FeedbackNotesUi,
    ): AskUiState = state.copy(feedbackNotes = notes)
}
