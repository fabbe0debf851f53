package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ComposerField
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Caption tagged "answer-timer" for tests; shows the send-to-visible time and model request count.
 */
@Composable
fun AnswerTimerLine(timing: AnswerTimingUi, modifier: Modifier = Modifier) {
    AppText(
        text = Strings.askDebugAnswerTime(timing.sendToVisibleMs, timing.modelRequests),
        modifier = modifier.testTag("answer-timer"),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}

@Composable
private fun Composer(state: AskUiState, onAction: (AskAction) -> Unit, focusRequester: FocusRequester) {
    // Chips are built once per composition so the send check and the decor above the field use the
    // same list.
    val chips = scopeChips(state, onAction)
    // Sending needs some text, at least one scope chip and no pending local model setup.
    val showControls = state.composerText.isNotBlank() && chips.isNotEmpty() && state.localNotReady == null
    // Each callback is remembered with onAction as its key, so recompositions from typing pass the
    // same lambda instances until onAction itself changes.
    ComposerField(
        value = state.composerText,
        onValueChange = remember(onAction) { { value -> onAction(AskAction.ComposerTextChanged(value)) } },
        placeholder = "Ask anything about your documents…",
        onSend = remember(onAction) { { onAction(AskAction.SendClicked) } },
        onStop = remember(onAction) { { onAction(AskAction.StopClicked) } },
        isRunning = state.isRunning,
        sendDescription = "Send",
        stopDescription = "Stop",
        showControls = showControls,
        topContent = {
            ComposerDecor(
                chips = chips,
                state = state,
                onAction = onAction,
            )
        },
        focusRequester = focusRequester,
    )
}

@Composable
private fun AiNotice() {
    AppText(
        text = "AI answers can be wrong. Check important details against the sources.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = DordatroSpacing.xs)
            .testTag("ask-ai-notice"),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
        textAlign = TextAlign.Center,
    )
}

private fun scopeDocumentLabel(document: ScopeDocumentItem): String {
    // Order matters: ready wins over missing, so a document with both flags shows its plain name,
    // and missing wins over not ready.
    return when {
        document.ready -> document.name
        document.missing -> Strings.askScopeDocumentMissing(document.name)
        else -> Strings.askScopeDocumentNotReady(document.name)
    }
}
