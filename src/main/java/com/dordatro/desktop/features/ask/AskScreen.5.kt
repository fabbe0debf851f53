package com.dordatro.desktop.features.ask

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AnswerTableLimits
import com.dordatro.desktop.ui.components.CitationMarker
import com.dordatro.desktop.ui.components.CoverageTick
import com.dordatro.desktop.ui.components.MarkerLink
import com.dordatro.desktop.ui.components.MessageBlock

/** Receives a message, assembles its pieces and hands them to the shared block. */
@Composable
internal fun AskMessage(
    message: AskMessageItem,
    retrieval: RetrievalSummary?,
    coverage: List<CoverageTick>,
    /** The run activity of a reply still in progress, null otherwise. */
    run: RunActivity?,
    choicesLive: Boolean,
    tryAgainEnabled: Boolean,
    sources: SourcesButton,
    /** Whether the model's bracketed source citations show in the answer. */
    showCitations: Boolean,
    tables: AnswerTableLimits,
    onAction: (AskAction) -> Unit,
    onReportAnswer: () -> Unit,
    feedbackNotes: FeedbackNotesUi = FeedbackNotesUi(),
    canSaveDocument: Boolean = false,
) {
    val clipboard = LocalClipboardManager.current
    val fromPerson = message.role == ChatRole.USER
    // A person's own message carries no quoted passages.
    val quotes = remember(message.id, message.citations, message.passages) {
        // Keyed on citations and passages too, so quotes rebuild when either list changes under
        // the same message id.
        if (fromPerson) emptyList() else passageQuotes(message)
    }
    val hasChoices = message.choices.isNotEmpty()
    val cited = message.citations.isNotEmpty()
    // Only an assistant reply is split into rendered parts.
    val answerParts = remember(
        message.id, message.content, message.citations, showCitations, tables, message.presentation,
    ) {
        // A null here leaves the block to render the plain text of non-assistant messages.
        if (message.role == ChatRole.ASSISTANT) {
            AnswerRendering.parts(message.content, message.citations, showCitations, tables, message.presentation)
        } else {
            null
        }
    }
    // The text shown in the bubble: an answer drops its markers when citations are hidden.
    val answerText = remember(message.id, message.content, showCitations, fromPerson) {
        if (fromPerson || showCitations) message.content else AnswerRendering.withoutMarkers(message.content)
    }
    // The passages content reads the newest callback without being rebuilt for it.
    val latestAction = rememberUpdatedState(onAction)
    // The key leaves out onAction, so the accordion lambda keeps its identity when only the
    // callback changes.
    val passagesContent: (@Composable () -> Unit)? = remember(message.id, quotes) {
        if (quotes.isEmpty()) {
            null
        } else {
            val rendered = quotes.map { it.second }
            val showAll = Strings.askPassagesShowAll(quotes.size)
            val content: @Composable () -> Unit = {
                AskPassagesAccordion(
                    passages = rendered,
                    showAllLabel = showAll,
                    onPassageSelected = { passage ->
                        latestAction.value(
                            AskAction.OpenPassageSource(
                                sourcePath = passage.sourcePath,
                                sourceId = passage.sourceId,
                                passageOffset = passage.passageOffset,
                            ),
                        )
                    },
                    onSelected = { passage ->
                        val opened = quotes.firstOrNull { (_, quote) -> quote == passage }
                        if (opened != null) {
                            // The first quote equal to the selected passage wins, so duplicate
                            // passages always open the earlier entry's label.
                            latestAction.value(
                                AskAction.ViewPassage(
                                    sourceLabel = opened.first.toString(),
                                    coveredChunkIndices = passage.coveredChunkIndices,
                                ),
                            )
                        }
                    },
                )
            }
            content
        }
    }
    // The file ordinal currently selected in this message, reset for a new message.
    var selectedOrdinal by remember(message.id) { mutableStateOf<Int?>(null) }
    val lead: (@Composable () -> Unit)? = when {
        fromPerson -> null
        // A reply still in progress always shows the progress row, even when it has citations. The
        // queue trigger sits inside it only once plan steps or citations exist.
        run != null -> {
            {
                com.dordatro.desktop.ui.components.AskProgressRow(
                    activity = run,
                    onShowInAsk = {
                        onAction(AskAction.ShowSearches(message.id))
                    },
                    queueSlot = {
                        if (message.planSteps.isNotEmpty() || message.citations.isNotEmpty()) {
                            QueueTrigger(message, onAction) { ordinal -> selectedOrdinal = ordinal }
                        }
                    },
                )
            }
        }
        // After the run ends, citations alone bring back the trigger, so plan steps with no
        // citations leave no lead.
        message.citations.isNotEmpty() -> {
            {
                QueueTrigger(message, onAction) { ordinal -> selectedOrdinal = ordinal }
            }
        }
        else -> null
    }

    MessageBlock(
        message = answerText,
        fromUser = fromPerson,
        lead = lead,
        citations = if (showCitations) {
            // Markers go to the block only while citations show. With them hidden, none can be
            // clicked into a RevealOrdinal.
            message.citations.map { CitationMarker(it.sourceLabel, it.ordinal) }
        } else {
            emptyList()
        },
        link = MarkerLink(fileOrdinals(message, selectedOrdinal)) { ordinal -> selectedOrdinal = ordinal },
        actions = if (fromPerson) {
            {
                com.dordatro.desktop.ui.components.AskUserActions(
                    copyValue = message.content,
                    onCopy = { clipboard.setText(AnnotatedString(message.content)) },
                )
            }
        } else {
            {
                com.dordatro.desktop.ui.components.ResultActions(
                    trying = tryAgainEnabled,
                    onTryAgain = { onAction(AskAction.TryAgain) },
                    onCopy = { clipboard.setText(AnnotatedString(answerText)) },
                    answer = message.content,
                    onReport = onReportAnswer,
                    onSaveTextAsDocument = {
                        onAction(AskAction.SaveAsDocument(copy = answerText, afterClosing = false))
                    },
                    canSaveTextAsDocument = canSaveDocument,
                    canTakeItFurther = tryAgainEnabled && !hasChoices,
                    shown = message.hidden == null,
                    rating = message.feedback,
                    feedback = feedbackNotes,
                    onThumbsUp = { onAction(AskAction.ThumbsUp(message.id)) },
                    onThumbsDown = { onAction(AskAction.ThumbsDown(message.id)) },
                    onSend = { onAction(AskAction.SendFeedback(message.id)) },
                )
            }
        },
        feedbackGiven = !fromPerson && message.feedback != null,
        sections = if (!sources.shown) {
            null
        } else {
            {
                SourcesFooterButton(
                    button = sources,
                    enabled = cited,
                    onClick = { onAction(AskAction.ShowSources(message.id)) },
                )
            }
        },
        footer = if (!hasChoices && message.hidden == null && message.timing == null) {
            null
        } else {
            {
                MessageFooter(
                    message = message,
                    showChoices = hasChoices,
                    live = choicesLive,
                    onAction = onAction,
                )
            }
        },
        onCitationClicked = { marker ->
            onAction(AskAction.RevealOrdinal(message.id, marker.ordinal))
        },
        parts = answerParts,
    )
}

/**
 * The trigger on the answer's rim for its plan and cited sources.
 */
@Composable
private fun QueueTrigger(
    message: AskMessageItem,
    onAction: (AskAction) -> Unit,
    onOrdinalSelected: (Int?) -> Unit,
) {
    val notes = message.noteCards
    com.dordatro.desktop.ui.components.NotesSummaryTrigger(
        plan = PlanSections(steps = message.planSteps, queue = message.planQueue),
        cards = notes,
        onOpenPlan = { onAction(AskAction.ShowSearches(message.id)) },
        onOpenCards = { onAction(AskAction.ShowConsidered(message.id)) },
        onFileSelected = { ordinal ->
            onOrdinalSelected(ordinal)
            val citation = message.citations.firstOrNull { it.ordinal == ordinal }
            if (citation != null) {
                onAction(
                    AskAction.ViewPassage(
                        sourceLabel = ordinal.toString(),
                        coveredChunkIndices = message.passages.getOrNull(citation.index - 1)?.coveredChunkIndices,
                    ),
                )
            }
        },
        fileCounts = message.fileCounts,
    )
}
