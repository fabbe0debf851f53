package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.ui.components.ChatLane
import com.dordatro.desktop.ui.design.PageSpace

private val COMPOSER_BOTTOM = PageSpace.composerBottom

@Composable
private fun AskContent(
    state: AskUiState,
    onAction: (AskAction) -> Unit,
    onOpenSettings: () -> Unit,
    onGoToBrains: () -> Unit,
    onOpenPlanBilling: () -> Unit,
    onUpgrade: () -> Unit,
    onReportAnswer: () -> Unit,
    onAddFolder: (BrainId) -> Unit,
) {
    // Focus target for the composer input.
    val composerFocus = remember { FocusRequester() }

    // Land the cursor in the input box whenever the open conversation or the
    // start tips change. Skipped while a dialog or any gate card is up.
    val activeThreadId = state.selectedThreadId
    val startTips = state.startTips
    // Modal state is not a key, so closing a dialog alone does not refocus the input.
    LaunchedEffect(activeThreadId, startTips) {
        val modalOpen = state.dialog != null || state.trialGate != null ||
            state.signInGate != null || state.runPrompt != null
        if (modalOpen) return@LaunchedEffect
        // Wait one frame so the composer, which attaches composerFocus, is composed before focus
        // is requested.
        withFrameNanos { }
        // requestFocus throws when the requester is not attached to any node; a failed focus is
        // simply dropped.
        runCatching { composerFocus.requestFocus() }
    }

    Column(Modifier.fillMaxSize()) {
        // Weight gives the history all remaining height; the composer keeps its natural height
        // below it.
        MessageHistory(
            state = state,
            onAction = onAction,
            onGoToBrains = onGoToBrains,
            onReportAnswer = onReportAnswer,
            onAddFolder = onAddFolder,
            modifier = Modifier.weight(1f),
        )
        // Composer (full input chrome).
        Column(Modifier.padding(bottom = COMPOSER_BOTTOM)) {
            ChatLane(fillHeight = false) {
                AskComposerHost(state, onAction, onOpenSettings, onGoToBrains, onOpenPlanBilling, onUpgrade, composerFocus)
            }
        }
    }
}
