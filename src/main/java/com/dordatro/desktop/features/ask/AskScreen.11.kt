package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.MoreMenuButton
import com.dordatro.desktop.ui.components.PassageQuotes
import com.dordatro.desktop.ui.design.PageSpace

// Gap between a run rail and the answer below it.
private val RAIL_TO_ANSWER = PageSpace.railToAnswer

// Chat list content: every message, then the optional coach, grow prompt, run rail, run prompt and draft rows.
private fun LazyListScope.messageHistoryLambda10(
    messages: List<AskMessageItem>,
    state: AskUiState,
    activity: RunActivity?,
    trailingRail: Boolean,
    runPrompt: RunPromptUi?,
    draft: String?,
    narrow: Boolean,
    onAction: (AskAction) -> Unit,
    onReportAnswer: () -> Unit,
    onGoToBrains: () -> Unit,
    onAddFolder: (String) -> Unit,
    arrived: Set<String>,
    revealedDraft: String,
) {
    // Found once here so each row checks "latest" by id instead of rescanning the list. It is null
    // when no assistant message exists yet.
    val latestAssistant = messages.lastOrNull { it.role == ChatRole.ASSISTANT }
    // One row per message, each given a stable key so rows keep their state when the list changes.
    items(
        count = messages.size,
        key = { index -> messageHistoryLambda10_0_1(messages[index]) },
    ) { index ->
        messageHistoryItem(
            messages = messages,
            narrow = narrow,
            state = state,
            latestAssistant = latestAssistant,
            activity = activity,
            onAction = onAction,
            onReportAnswer = onReportAnswer,
            index = index,
        )
    }
    val coach = state.coach
    // The coach row waits until the run has finished and the latest answer has at least one
    // citation to point at.
    if (coach != null && latestAssistant != null && latestAssistant.citations.isNotEmpty() && !state.isRunning) {
        item(key = "first-run-coach") {
            messageHistoryLambda10_0_3(
                narrow = narrow,
                coach = coach,
                state = state,
                latestAssistant = latestAssistant,
                onAction = onAction,
                onGoToBrains = onGoToBrains,
                scope = this
            )
        }
    }
    val grow = state.growPrompt
    // Shown only for the turn the prompt was made for. With no assistant message, the left side is
    // null.
    if (grow != null && latestAssistant?.turnId == grow.turnId && !state.isRunning) {
        item(key = "grow-prompt") {
            messageHistoryLambda10_0_4(
                narrow = narrow,
                onAction = onAction,
                onAddFolder = onAddFolder,
                grow = grow,
                scope = this
            )
        }
    }
    // The trailing run row appears only when asked for, even if a run is active.
    if (activity != null && trailingRail) {
        item(key = "run") {
            messageHistoryLambda10_0_5(
                narrow = narrow,
                state = state,
                activity = activity,
                onAction = onAction,
                arrived = arrived,
                scope = this
            )
        }
    }
    // The extra rows use fixed keys and always follow the messages in this order: coach, grow,
    // run, run prompt, draft.
    if (runPrompt != null) {
        item(key = "run-prompt") {
            messageHistoryLambda10_0_6(
                narrow = narrow,
                runPrompt = runPrompt,
                onAction = onAction,
                scope = this
            )
        }
    }
    if (draft != null) {
        item(key = "draft") {
            messageHistoryLambda10_0_7(
                state = state,
                revealedDraft = revealedDraft,
                narrow = narrow,
                scope = this
            )
        }
    }
}

@Composable
private fun messageHistoryItem(
    messages: List<AskMessageItem>,
    narrow: Boolean,
    state: AskUiState,
    latestAssistant: AskMessageItem?,
    activity: RunActivity?,
    onAction: (AskAction) -> Unit,
    onReportAnswer: () -> Unit,
    index: Int,
) {
    // Only the assistant message whose id matches the latest one is flagged. A user message never
    // is.
    val message = messages[index]
    AskMessage(
        message = message,
        narrow = narrow,
        state = state,
        isLatestAssistant = message.role == ChatRole.ASSISTANT && message.id == latestAssistant?.id,
        activity = activity,
        onAction = onAction,
        onReportAnswer = onReportAnswer,
    )
}

// Source passages under an answer; clicking a pill opens the matching citation.
@Composable
private fun askMessageQuotes(
    rendered: List<String>,
    showAll: String,
    latestAction: State<(AskAction) -> Unit>,
    message: AskMessageItem,
    quotes: List<Pair<Int, String>>,
) {
    // The lambda is remembered against the State holder, not its value. A click reads the current
    // handler, so a new handler does not rebuild the pills.
    PassageQuotes(
        rendered,
        showAll,
        "Show fewer passages",
        "More",
        "Less",
        remember(latestAction, message, quotes) {
            { index: Int ->
                latestAction.value(AskAction.CitationClicked(message.id, quotes[index].first))
            }
        },
    )
}

@Composable
private fun askMessageRunRail(
    run: RunActivity,
    message: AskMessageItem,
    onAction: (AskAction) -> Unit,
    litDelegate: MutableState<Int?>,
) {
    val litDuring = askMessageLambda5(litDelegate)
    // Remembered per holder so the rail gets the same callback on every recomposition.
    val onRailStep = remember(litDelegate) { { value: Int? -> askMessageLambda6(litDelegate, value) } }
    RunRail(
        run,
        message,
        onAction,
        litDuring,
        onRailStep,
        Modifier.padding(bottom = RAIL_TO_ANSWER),
    )
}

@Composable
private fun askMessageFinishedRail(
    message: AskMessageItem,
    onAction: (AskAction) -> Unit,
    litDelegate: MutableState<Int?>,
) {
    val litAfter = askMessageLambda5(litDelegate)
    val onRailStepAfter = remember(litDelegate) { { value: Int? -> askMessageLambda6(litDelegate, value) } }
    FinishedRail(
        message,
        onAction,
        litAfter,
        onRailStepAfter,
        Modifier.padding(bottom = RAIL_TO_ANSWER),
    )
}

private fun updateLit(litDelegate: MutableState<Int?>, value: Int?) {
    askMessageLambda6(litDelegate, value)
}

// Overflow menu of a question with a single "Copy" entry that puts the text on the clipboard.
@Composable
private fun askMessageCopyMenu(clipboard: ClipboardManager, message: AskMessageItem) {
    // Keyed on the message, so a copy always takes that message's current text.
    val onCopy = remember(clipboard, message) {
        { clipboard.setText(AnnotatedString(message.content)) }
    }
    MoreMenuButton(
        "More actions for this question",
        listOf(MenuItem("Copy", onCopy)),
    )
}

/**
 * Feedback actions carry the message id so the rating lands on this answer.
 */
private fun rateAnswer(onAction: (AskAction) -> Unit, message: AskMessageItem, rating: AnswerRating) {
    onAction(AskAction.AnswerRated(message.id, rating))
}

private fun pickFeedbackReason(onAction: (AskAction) -> Unit, message: AskMessageItem, reason: FeedbackReason) {
    onAction(AskAction.AnswerFeedbackReasonPicked(message.id, reason))
}

private fun sendFeedbackNote(onAction: (AskAction) -> Unit, message: AskMessageItem, note: String) {
    onAction(AskAction.AnswerFeedbackNoteSent(message.id, note))
}
