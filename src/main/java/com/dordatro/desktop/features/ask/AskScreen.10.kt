package com.dordatro.desktop.features.ask

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.ui.components.ChatLane
import com.dordatro.desktop.ui.components.MessageBlock

/** The first-session "Add a folder" cue. Adding a folder reports the action and then opens the
 *  folder picker for the prompt's brain; dismissing only reports the dismissal. */
private fun LazyListScope.growPromptItem(
    narrow: Boolean,
    grow: GrowPromptUi?,
    onAction: (AskAction) -> Unit,
    onAddFolder: (BrainId) -> Unit,
) {
    // No row is emitted when there is no grow prompt.
    if (grow == null) return
    item(
        key = "grow-prompt",
        contentType = ROW_GROW_PROMPT,
    ) {
        ChatLane(narrow = narrow) {
            // Keyed on grow so the callback opens the picker for the current brain; the action is
            // reported before the picker opens.
            val onAddFolderClick = remember(onAction, onAddFolder, grow) {
                {
                    onAction(AskAction.GrowPromptAddFolder)
                    onAddFolder(grow.brainId)
                }
            }
            val onDismiss = remember(onAction) {
                { onAction(AskAction.GrowPromptDismissed) }
            }
            GrowPromptStrip(
                onAddFolder = onAddFolderClick,
                onDismiss = onDismiss,
            )
        }
    }
}

/** The progress rail of a run, paired with the latest assistant message of the same turn. */
private fun LazyListScope.runItem(
    narrow: Boolean,
    state: AskUiState,
    activity: RunActivity,
    onAction: (AskAction) -> Unit,
    arrivedTurns: MutableSet<ChatTurnId?>,
) {
    // Runs without a turn id share the "legacy" key.
    item(key = "run-${activity.turnId?.value ?: "legacy"}-assistant", contentType = ROW_ASSISTANT) {
        ChatLane(narrow = narrow) {
            // add() is only called while the run is running, and returns false for a turn already
            // recorded, so a finished turn is never recorded.
            val turnId = activity.turnId
            // A null turn id matches nothing, so a run without a turn always has a null answer;
            // otherwise the latest assistant message of that turn wins.
            val answer = state.messages.lastOrNull {
                turnId != null && it.turnId == turnId && it.role == ChatRole.ASSISTANT
            }
            // Reset whenever the run's turn changes.
            var revealedCount by remember(turnId) {
                mutableStateOf<Int?>(null)
            }
            // Only the first composition of a live turn plays its entrance.
            val animate = remember(turnId) { activity.running && arrivedTurns.add(turnId) }
            RunRail(
                activity = activity,
                answer = answer,
                onAction = onAction,
                revealedCount = revealedCount,
                onRevealedCountChange = { count: Int? -> revealedCount = count },
                animateMessageEntrance = animate,
                showRunTimer = state.showRunTimer,
            )
        }
    }
}

/** A run prompt needing a decision renders as a card deck for its turn. */
private fun LazyListScope.runPromptItem(
    narrow: Boolean,
    runPrompt: RunPromptUi,
    onAction: (AskAction) -> Unit,
) {
    item(key = "run-${runPrompt.requestId.value}-prompt", contentType = ROW_RUN_PROMPT) {
        ChatLane(narrow = narrow) {
            // Keyed on runPrompt so an answer always carries the current request id.
            val onAnswer = remember(onAction, runPrompt) {
                { answer: String -> onAction(AskAction.RunPromptAnswered(runPrompt.requestId, answer)) }
            }
            RunPromptCard(runPrompt = runPrompt, onAnswer = onAnswer)
        }
    }
}

// ── Message bubbles ─────────────────────────────────────────────────────────

/** The live answer draft, with inline citation markers stripped unless they are to be shown. */
private fun LazyListScope.answerItem(state: AskUiState, revealedDraft: String, narrow: Boolean) {
    // The fixed key keeps the draft row's identity while its text grows.
    item(contentType = ROW_ANSWER, key = DRAFT_MESSAGE_KEY) {
        val body = if (state.showInlineCitations) revealedDraft else AnswerRendering.withoutMarkers(revealedDraft)
        ChatLane(narrow = narrow) {
            MessageBlock(body, false)
        }
    }
}
