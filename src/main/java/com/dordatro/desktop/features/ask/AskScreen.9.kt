package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.ui.components.ChatLane
import com.dordatro.desktop.ui.design.DordatroSpacing

// Chat lane content of AskContent: the status area above the composer and the AI notice.
@Composable
private fun ColumnScope.AskComposerLane(
    state: AskUiState,
    onAction: (AskAction) -> Unit,
    onOpenSettings: () -> Unit,
    onGoToBrains: () -> Unit,
    onOpenPlanBilling: () -> Unit,
    onUpgrade: () -> Unit,
    composerFocus: FocusRequester
) {
    // The gap is md only when state.hasStatus, so a status area that shows nothing leaves no empty
    // space above the composer.
    Column(
        verticalArrangement = Arrangement.spacedBy(if (state.hasStatus) DordatroSpacing.md else DordatroSpacing.none)
    ) {
        StatusArea(state, onAction, onOpenSettings, onGoToBrains, onOpenPlanBilling, onUpgrade)
        // As a traversal group, the composer and the AI notice are visited together by
        // accessibility services before moving on to other content.
        Column(modifier = Modifier.semantics { isTraversalGroup = true }) {
            Composer(state, onAction, composerFocus)
            // The notice sits below the composer inside that same group.
            if (state.showAiNotice) AiNotice()
        }
    }
}

// Stable key for message items in the history list.
private fun messageKey(item: AskMessageItem): Any = item.id

// First-run coach item of MessageHistory, laid out in the chat lane.
@Composable
private fun LazyItemScope.FirstRunCoachItem(
    narrow: Boolean,
    coach: FirstRunCoach,
    state: AskUiState,
    latestAssistant: AskMessageItem,
    onAction: (AskAction) -> Unit,
    onGoToBrains: () -> Unit
) {
    ChatLane(narrow = narrow) {
        FirstRunCoachCard(coach, state, latestAssistant.hidden != null, onAction, onGoToBrains)
    }
}
