package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.JobCardModel
import com.dordatro.desktop.ui.components.KeepThreadEnd
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.rememberRevealedText
import com.dordatro.desktop.ui.components.threadFade
import com.dordatro.desktop.ui.design.PageSpace

/** Top inset of the thread. */
private val THREAD_TOP = PageSpace.threadTop

/** Bottom inset — the shared thread constant (see [PageSpace.threadBottom]). */
private val THREAD_BOTTOM = PageSpace.threadBottom

/** Space between consecutive turns ([PageSpace.turnGap]). */
private val TURN_GAP = PageSpace.turnGap

/**
 * The chat thread: a loading state while the chat opens, the start screen before there is a
 * conversation, and otherwise the turns followed by the run tail, auto-following the newest item.
 */
@Composable
private fun MessageHistory(
    state: AskUiState,
    onAction: (AskAction) -> Unit,
    onGoToBrains: () -> Unit,
    onReportAnswer: () -> Unit,
    onAddFolder: (BrainId) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Always false here, so every child gets the wide layout.
    val narrow = false

    // The streaming draft, dropped once an assistant message already holds exactly its text.
    val draft = state.renderedDraft?.takeUnless { whole ->
        whole.isNotEmpty() &&
            state.messages.any { it.role == ChatRole.ASSISTANT && it.content == whole }
    }

    // Nothing to show yet: the chat is still loading and no draft is streaming.
    if (state.messagesContent == ContentState.Unknown && draft == null) {
        LoadingState("Opening this chat…", modifier)
        return
    }
    // The loading check comes first, but a streaming draft skips it, so the thread can render
    // before the messages finish loading.
    if (!state.hasConversation) {
        AskStartScreen(
            scopeNames = scopeNames(state),
            modifier = modifier,
            // A Scope with no documents for Ask to search.
            noDocumentsSelected = state.scopeDocumentCount == 0,
            tips = state.startTips,
            jobCards =
                state.startJobs.map { job ->
                    JobCardModel(
                        title = job.title,
                        description = job.description,
                        onClick = {
                            onAction(
                                AskAction.JobPromptClicked(
                                    job.job,
                                    UsageEvent.JobSource.EMPTY_CHAT,
                                ),
                            )
                        },
                    )
                },
        )
        return
    }

    // An assistant message whose text starts with the draft is the draft replayed into the
    // thread; it is left out so the draft shows only once.
    val liveMsgId = draft?.takeIf { it.isNotEmpty() }?.let { content ->
        state.messages.lastOrNull {
            // startsWith also matches a message whose text has grown past the draft. lastOrNull
            // keeps only the newest match.
            it.role == ChatRole.ASSISTANT && it.content.startsWith(content)
        }
    }
    val messages = (if (liveMsgId == null) {
        state.messages
    } else {
        // Only the one matched message is removed. Earlier assistant turns with the same text
        // stay.
        state.messages.filterNot { it.id == liveMsgId.id }
    })

    // Progressively reveal the draft's text.
    val revealed = rememberRevealedText((draft ?: ""))
    val listState = rememberLazyListState()
    // Keys of the turns whose reveal has already played.
    val seenIds = remember { mutableSetOf<Any>() }

    // Auto-follow: keep the newest item in view as a message, the streaming draft, the run
    // activity or an ask_user prompt appears.
    val activity = state.activity
    // The rail shows while the run's activity has no assistant message for its turn yet.
    val trailingRail = activity != null &&
        messages.none {
            // When activity.turnId is null no message can match, so the rail shows whenever there
            // is activity.
            activity.turnId != null &&
                it.turnId == activity.turnId &&
                it.role == ChatRole.ASSISTANT
        }
    // The ask_user prompt renders as its own tail item.
    val runPrompt = state.runPrompt
    LaunchedEffect(
        messages.size,
        revealed.length,
        state.isRunning,
        trailingRail,
        runPrompt?.promptId,
    ) {
        // Counts items in the order the LazyColumn below emits them (messages, coach, draft, rail,
        // prompt), so the last index is the newest item. With 3 messages, a draft and the rail,
        // total is 5 and the list scrolls to index 4. This must change whenever a tail item is
        // added or removed.
        val total = messages.size +
            (if (draft != null) 1 else 0) +
            (if (state.coach != null) 1 else 0) +
            (if (trailingRail) 1 else 0) +
            (if (runPrompt != null) 1 else 0)
        // An empty thread would give index -1, so the scroll is skipped.
        if (total > 0) {
            // Let one frame pass first so scrollToItem measures the settled layout.
            withFrameNanos { }
            listState.scrollToItem(total - 1)
        }
    }

    // Keep the thread at its end as the tail grows.
    KeepThreadEnd(listState)

    // The shared thread fade.
    LazyColumn(
        modifier = modifier.fillMaxWidth().threadFade(),
        state = listState,
        contentPadding = PaddingValues(
            top = THREAD_TOP,
            bottom = THREAD_BOTTOM,
        ),
        verticalArrangement = Arrangement.spacedBy(TURN_GAP),
    ) {
        // seenIds is a plain set, not state, so adding a key does not recompose by itself. isNew
        // changes on the next recomposition, and a reveal plays once per key while this composable
        // stays in composition.
        items(messages, key = { messageKey(it) }) { message ->
            MessageRow(
                role = message.role,
                replayed = message.replayed,
                isNew = messageKey(message) !in seenIds,
                onRevealComplete = { seenIds.add(messageKey(message)) },
            ) {
                ChatLog(
                    messages = listOf(message),
                    narrow = narrow,
                    onAction = onAction,
                    onReportAnswer = onReportAnswer,
                    onGoToBrains = onGoToBrains,
                    onAddFolder = onAddFolder,
                )
            }
        }

        // The run tail: the coach, the streaming draft, the "still working" rail and the
        // ask_user prompt, one item each, so the last of them is the thread's last item.
        state.coach?.let { coach ->
            item(key = "coach") {
                AskCoachCard(coach = coach, narrow = narrow)
            }
        }
        if (draft != null) {
            item(key = "draft") {
                DordatroBody(text = revealed)
            }
        }
        // activity != null is checked again so the smart cast holds inside the item lambda.
        // trailingRail alone does not give the compiler that.
        if (trailingRail && activity != null) {
            item(key = "run-activity") {
                AskRunSlot(activity = activity)
            }
        }
        if (runPrompt != null) {
            item(key = "run-prompt") {
                AskPromptCard(
                    prompt = runPrompt,
                    onRespond = { prompt, content -> onAction(AskAction.ResolvePrompt(prompt, content)) },
                )
            }
        }
    }
}
