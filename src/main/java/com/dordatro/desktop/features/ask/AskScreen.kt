package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.core.agent.prompt.RunPromptChoice
import com.dordatro.desktop.ui.components.AnswerTableLimits
import com.dordatro.desktop.ui.components.AppIconButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ChatLane
import com.dordatro.desktop.ui.components.ChatTopBar
import com.dordatro.desktop.ui.components.ChoiceItem
import com.dordatro.desktop.ui.components.ChoiceList
import com.dordatro.desktop.ui.components.CitationMarker
import com.dordatro.desktop.ui.components.ComposerField
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.CoverageKey
import com.dordatro.desktop.ui.components.CoverageRule
import com.dordatro.desktop.ui.components.CoverageTick
import com.dordatro.desktop.ui.components.JobCardModel
import com.dordatro.desktop.ui.components.KeepThreadEnd
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.MarkerLink
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.MessageBlock
import com.dordatro.desktop.ui.components.MoreMenuButton
import com.dordatro.desktop.ui.components.PassageQuote
import com.dordatro.desktop.ui.components.PassageQuotes
import com.dordatro.desktop.ui.components.ScopeAddChip
import com.dordatro.desktop.ui.components.ScopeChip
import com.dordatro.desktop.ui.components.ScopeChipBar
import com.dordatro.desktop.ui.components.SourcesPill
import com.dordatro.desktop.ui.components.SourcesDrawer
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.rememberRevealedText
import com.dordatro.desktop.ui.components.threadFade
import com.dordatro.desktop.ui.design.BrainIcons
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.PageSpace
import com.dordatro.desktop.ui.design.SansExceptAnswers
import java.util.LinkedHashSet

/**
 * Defaults chain in order: onUpgrade falls back to onOpenPlanBilling, which falls back to
 * onOpenSettings. Passing null for onOpenPlanBilling therefore also makes onUpgrade null unless it
 * is given.
 */
@Composable
fun AskScreen(
    state: AskUiState,
    onAction: (AskAction) -> Unit,
    onOpenSettings: () -> Unit,
    onGoToBrains: () -> Unit,
    onOpenPlanBilling: (() -> Unit)? = onOpenSettings,
    onUpgrade: (() -> Unit)? = onOpenPlanBilling,
    onReportAnswer: (() -> Unit)? = {},
    onAddFolder: ((BrainId) -> Unit)? = {},
) {
    // A missing secret store needs AI setup even when a trial is offered. An unconfigured provider
    // needs it only when no trial is offered.
    val needsAi = (state.providerState is AskProviderState.NotConfigured && !state.trialOffered) ||
        state.providerState is AskProviderState.SecretStoreUnavailable
    // This is null when no message matches sourcesFor or the matching message has no sources.
    val sourcesMessage = state.messages.firstOrNull { it.id == state.sourcesFor }?.takeIf { hasSources(state, it) }
    SansExceptAnswers {
        askScreenContent(
            sourcesMessage,
            onAction,
            state,
            needsAi,
            onOpenSettings,
            onGoToBrains,
            onOpenPlanBilling ?: onOpenSettings,
            onUpgrade ?: onOpenPlanBilling ?: onOpenSettings,
            onReportAnswer ?: {},
            onAddFolder ?: {},
        )
    }
}

/** Header title: the open thread's name, or "Ask" when no thread is open or its title is blank. */
private fun chatTitle(state: AskUiState): String =
    state.threads.firstOrNull { it.id == state.selectedThreadId }?.title?.takeIf { it.isNotBlank() } ?: "Ask"

/** Names of the selected documents, else of the selected brains. */
private fun scopeNames(state: AskUiState): List<String> {
    val docs = state.availableDocuments.filter { it.selected }.map { it.name }
    // Selected documents take precedence over brains. The result is empty when neither is
    // selected.
    return docs.ifEmpty { state.availableBrains.filter { it.selected }.map { it.name } }
}

/** Removable scope chips: one per narrowed document, else one per entire brain. */
private fun scopeChips(
    state: AskUiState,
    onAction: (AskAction) -> Unit,
): List<ScopeChip> {
    val selectedDocuments = state.availableDocuments.filter { it.selected }
    // This uses the same precedence as scopeNames, so no brain chips appear while any document is
    // selected.
    if (selectedDocuments.isNotEmpty()) {
        return selectedDocuments.map { document ->
            ScopeChip(
                label = scopeDocumentLabel(document),
                removeLabel = Strings.askScopeRemove(document.name),
                onRemove = { onAction(AskAction.DocumentToggled(document.id)) },
            )
        }
    }
    return state.availableBrains.filter { it.selected }.map { brain ->
        ScopeChip(
            label = brain.name,
            removeLabel = Strings.askScopeRemove(brain.name),
            onRemove = { onAction(AskAction.BrainToggled(brain.id)) },
            icon = BrainIcons.forBrain(brain.id.value),
        )
    }
}

private const val COVERAGE_MIN_SOURCES = 3

/**
 * The coverage ticks for one turn: each document in the turn's scope, marked cited when the
 * answer cites it, unreadable when the document failed, else in scope. Empty when the turn
 * has no recorded scope.
 */
internal fun coverageTicks(
    state: AskUiState,
    message: AskMessageItem,
): List<CoverageTick> {
    val scope = state.turnScopes[message.turnId] ?: return emptyList()
    // Several citations of one document collapse into a single entry.
    val cited = message.citations.map { it.source.documentId }.toSet()
    val unreadable =
        state.availableDocuments.filter { it.failed }.mapTo(LinkedHashSet()) { it.id }
    // Cited is checked before unreadable, so a failed document that the answer cites still shows
    // as cited. There is one tick per scope entry, in scope order.
    return scope.map { id ->
        when (id) {
            in cited -> CoverageTick.Cited
            in unreadable -> CoverageTick.Unreadable
            else -> CoverageTick.InScope
        }
    }
}

// Content shown ahead of an answer, or null when there is neither a retrieval summary nor coverage.
private fun answerLead(
    retrieval: RetrievalSummary?,
    coverage: List<CoverageTick>,
): (@Composable () -> Unit)? {
    if (retrieval == null && coverage.isEmpty()) return null
    return {
        AnswerLead(retrieval, coverage)
    }
}

private val RAIL_TO_ANSWER = PageSpace.railToAnswer

private val THREAD_TOP = PageSpace.threadTop

private val THREAD_BOTTOM = PageSpace.threadBottom

private val TURN_GAP = PageSpace.turnGap

private val COMPOSER_BOTTOM = PageSpace.composerBottom

const val AI_NOTICE_TAG = "ask-ai-notice"

/** Tag of the manual answer-to-document save affordance. */
const val SAVE_DOCUMENT_TAG = "ask-save-document"

/** Tag of the answer timer. */
const val ANSWER_TIMER_TAG = "answer-timer"

private fun passageQuotes(message: AskMessageItem): List<Pair<Int, PassageQuote>> {
    if (message.passages.isEmpty()) return emptyList()
    // If two passages share an ordinal, the later one wins.
    val byOrdinal = message.passages.associateBy { it.ordinal }
    // Citations without a matching passage are skipped.
    return message.citations.mapNotNull { citation ->
        val passage = byOrdinal[citation.ordinal] ?: return@mapNotNull null
        // Quotes keep citation order, not passage order.
        citation.ordinal to PassageQuote(
            label = citation.sourceLabel,
            documentName = citation.source.documentDisplayName,
            locator = sourceRangeText(citation.source.range),
            openLabel = Strings.askPassageOpen(citation.sourceLabel),
            context = citation.brainDisplayNameSnapshot,
            excerpt = passage.excerpt,
            unavailableText = when {
                // An available excerpt takes priority, so no unavailable message is shown even
                // when supportChanged is set.
                passage.excerpt != null -> null
                passage.supportChanged -> "Support passage changed or is unavailable"
                else -> "Source no longer available"
            },
        )
    }
}

private fun documentMenu(
    state: AskUiState,
    onAction: (AskAction) -> Unit,
): List<MenuItem> {
    // With no documents the menu is empty, without even the "All sources" entry.
    if (state.availableDocuments.isEmpty()) return emptyList()
    // No selected document means the whole selected Brains are in scope, so the "All sources"
    // entry is then marked selected.
    val anySelected = state.availableDocuments.any { it.selected }
    val allSources = MenuItem(
        label = "All sources in the selected Brains",
        onClick = { onAction(AskAction.DocumentSelectionCleared) },
        checked = !anySelected,
    )
    return listOf(allSources) + state.availableDocuments.mapIndexed { index, document ->
        MenuItem(
            label = scopeDocumentLabel(document),
            onClick = { onAction(AskAction.DocumentToggled(document.id)) },
            enabled = document.ready,
            checked = document.selected,
            leadingDivider = index == 0,
        )
    }
}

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
            ChatLane {
                AskComposerLane(state, onAction, onOpenSettings, onGoToBrains, onOpenPlanBilling, onUpgrade, composerFocus)
            }
        }
    }
}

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
            scopeHoldsNothing = state.scopeDocumentCount == 0,
            tips = state.startTips,
            jobs =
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
    val seenIds = remember { mutableSetOf<ChatTurnId?>() }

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
        // The turns whose entrance has already played, so a run's rail animates in only once.
        messageHistoryItems(
            messages, state, activity, trailingRail, runPrompt, draft, narrow,
            onAction, onReportAnswer, onGoToBrains, onAddFolder, seenIds, revealed,
        )
    }
}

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
    tables: AnswerTableLimits?,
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
                askMessageQuotes(rendered, showAll, latestAction, message, quotes)
            }
            content
        }
    }
    // The file ordinal currently selected in this message, reset for a new message.
    val selectedOrdinal = remember(message.id) { mutableStateOf<Int?>(null) }
    val lead: (@Composable () -> Unit)? = when {
        fromPerson -> null
        // A reply still in progress always shows the run rail, even when it has citations.
        run != null -> {
            { askMessageRunRail(run, message, onAction, selectedOrdinal) }
        }
        // After the run ends, citations alone bring back the rail of the files the answer quoted.
        message.citations.isNotEmpty() -> {
            { askMessageFinishedRail(message, onAction, selectedOrdinal) }
        }
        else -> null
    }
    // The retrieval status line and coverage rule follow the rail.
    val leadIn = if (fromPerson) null else answerLead(retrieval, coverage)

    MessageBlock(
        text = answerText,
        fromPerson = fromPerson,
        lead = if (lead == null || leadIn == null) lead ?: leadIn else { { lead(); leadIn() } },
        markers = if (showCitations) {
            // Markers go to the block only while citations show. With them hidden, none can be
            // clicked into a CitationClicked.
            message.citations.map { CitationMarker(it.sourceLabel, it.ordinal) }
        } else {
            emptyList()
        },
        markerLink = MarkerLink(fileOrdinals(message, selectedOrdinal.value)) { ordinal -> selectedOrdinal.value = ordinal },
        actions = if (fromPerson) {
            { askMessageCopyMenu(clipboard, message) }
        } else {
            {
                AskMessageActions(
                    message, feedbackNotes, tryAgainEnabled, canSaveDocument, hasChoices, clipboard, answerText,
                    onAction, onReportAnswer,
                )
            }
        },
        actionsPinned = !fromPerson && message.feedback != null,
        actionsStart = if (!sources.shown) {
            null
        } else {
            {
                SourcesPill(
                    label = "Sources",
                    open = sources.open,
                    onClick = { onAction(if (sources.open) AskAction.SourcesClosed else AskAction.SourcesOpened(message.id)) },
                )
            }
        },
        footer = if (passagesContent == null && !hasChoices && message.hidden == null && message.timing == null) {
            null
        } else {
            {
                passagesContent?.invoke()
                MessageFooter(
                    message = message,
                    showChoices = hasChoices,
                    live = choicesLive,
                    onAction = onAction,
                )
            }
        },
        onMarkerClick = { marker ->
            onAction(AskAction.CitationClicked(message.id, marker.ordinal, marker.occurrence))
        },
        parts = answerParts,
    )
}

/**
 * Under an answer: its clarification choices (live only on the latest answer), the marker that
 * opens the hidden details, and the answer timer.
 */
@Composable
private fun MessageFooter(
    message: AskMessageItem,
    showChoices: Boolean,
    live: Boolean,
    onAction: (AskAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        if (showChoices) {
            ChoiceList(
                choices = message.choices.map { ChoiceItem(it.displaySnapshot) },
                onPick = { index -> onAction(AskAction.ChoiceSelected(message.turnId, index)) },
                enabled = live,
            )
        }
        message.hidden?.let { hidden ->
            HiddenMarkerRow(total = hidden.total, onClick = { onAction(AskAction.HiddenDetailsClicked(message.turnId)) })
        }
        message.timing?.let { AnswerTimerLine(timing = it) }
    }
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
        onValueChange = remember(onAction) { { value -> onAction(AskAction.ComposerChanged(value)) } },
        placeholder = "Ask anything about your documents…",
        onSend = remember(onAction) { { onAction(AskAction.SendClicked) } },
        onStop = remember(onAction) { { onAction(AskAction.StopClicked) } },
        isRunning = state.isRunning,
        sendLabel = "Send",
        stopLabel = "Stop",
        canSend = showControls,
        scope = {
            ComposerDecor(
                chips = chips,
                state = state,
                onAction = onAction,
            )
        },
        focusRequester = focusRequester,
    )
}

/** The composer's scope strip: one chip per document or Brain in scope, then the document picker. */
@Composable
private fun ComposerDecor(
    chips: List<ScopeChip>,
    state: AskUiState,
    onAction: (AskAction) -> Unit,
) {
    val documents = documentMenu(state, onAction)
    ScopeChipBar(
        chips = chips,
        emptyLabel = "No Brain selected",
        add = if (documents.isEmpty()) null else { { ScopeAddChip(label = "Sources", items = documents) } },
    )
}

@Composable
private fun AiNotice() {
    AppText(
        text = "AI answers can be wrong. Check important details against the sources.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = DordatroSpacing.xs)
            .testTag(AI_NOTICE_TAG),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
        align = TextAlign.Center,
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

// The body of the main Ask screen: the row with the chat column, the sources drawer and the dialogs.
// Members used here but declared elsewhere in the file:
//   private fun chatTitle(state: AskUiState): String
//   private fun AskContent(state: AskUiState, onAction: (AskAction) -> Unit, onOpenSettings: () -> Unit, onGoToBrains: () -> Unit, onOpenPlanBilling: () -> Unit, onUpgrade: () -> Unit, onReportAnswer: () -> Unit, onAddFolder: (BrainId) -> Unit)
// and, in AskSources.kt, ColumnScope.SourcesDrawerBody(state, sources, onAction).

@Composable
private fun askScreenContent(
    sources: AskMessageItem?,
    onAction: (AskAction) -> Unit,
    state: AskUiState,
    needsAi: Boolean,
    onOpenSettings: () -> Unit,
    onGoToBrains: () -> Unit,
    onOpenPlanBilling: () -> Unit,
    onUpgrade: () -> Unit,
    onReportAnswer: () -> Unit,
    onAddFolder: (BrainId) -> Unit,
) {
    // The handler is remembered per sources and onAction, so it is rebuilt when either changes and
    // never checks a stale sources value.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(
                remember(sources, onAction) {
                    // Escape closes the sources drawer while it is open.
                    { event: KeyEvent ->
                        if (sources != null && event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                            onAction(AskAction.SourcesClosed)
                            // Returning true consumes Escape. Because this is a preview handler on
                            // the outer row, it runs before any focused child, so that child never
                            // sees this Escape.
                            true
                        } else {
                            // Returning false lets the key reach the focused child, so Escape
                            // still works normally while the drawer is closed.
                            false
                        }
                    }
                },
            ),
    ) {
        // The weight gives the chat column whatever width is left after the drawer is measured.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            ChatTopBar(title = chatTitle(state))
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The provider notice takes priority over the Brains state, so it shows even while
                // Brains are still loading.
                if (needsAi) {
                    ConfigureAiNotice(state.providerState, onOpenSettings)
                } else {
                    when (state.brainsContent) {
                        // Unknown shows a loader so the no-Brains notice appears only once the
                        // content is known to be empty.
                        ContentState.Unknown -> LoadingState("Opening your Brains…")
                        ContentState.Empty -> NoBrainsNotice(onGoToBrains)
                        else -> AskContent(
                            state, onAction, onOpenSettings, onGoToBrains, onOpenPlanBilling, onUpgrade, onReportAnswer, onAddFolder,
                        )
                    }
                }
            }
        }
        if (sources != null) {
            SourcesDrawer(
                title = "Sources",
                onClose = { onAction(AskAction.SourcesClosed) },
                closeLabel = "Close sources",
                countLabel = sourcesUsedLabel(state, sources),
            ) { SourcesDrawerBody(state, sources, onAction) }
        }
    }
    state.dialog?.let { AskDialogs(it, onAction) }
}

/**
 * The answer's lead-in: the retrieval status line, then the coverage rule with its key
 * (cited, searched but not cited, unreadable).
 */
@Composable
private fun AnswerLead(
    retrieval: RetrievalSummary?,
    /** One tick per source; the cited and unreadable ticks are counted for the coverage line. */

    coverage: List<CoverageTick>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null summary drops only the status line, and the rule then leads the column.
        if (retrieval != null) {
            AppText(
                text = Strings.retrievalStatusLine(retrieval),
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
        // With no ticks the rule and its key are left out entirely, so the coverage strings never
        // receive a zero total.
        if (coverage.isNotEmpty()) {
            // The prose line and description quote the same counts the ticks show.
            val cited = coverage.count { it == CoverageTick.Cited }
            // The total counts every tick, cited and unreadable ones included, so it covers the
            // whole source list. For five ticks with two cited and one unreadable, the counts
            // passed are 2, 5 and 1.
            val scopeTotal = coverage.size
            val unreadable = coverage.count { it == CoverageTick.Unreadable }
            CoverageRule(
                ticks = coverage,
                summary = Strings.askCoverageLine(cited, scopeTotal, unreadable),
                accessibleSummary = Strings.askCoverageDescription(cited, scopeTotal, unreadable),
                coverageLabel = "Coverage",
                expandLabel = "Expand",
                collapseLabel = "Collapse",
                legend = listOf(
                    CoverageKey(CoverageTick.Cited, "cited here"),
                    CoverageKey(CoverageTick.InScope, "searched, not cited"),
                    CoverageKey(CoverageTick.Unreadable, "couldn't be read"),
                ),
                // Fewer than three sources get the plain line.
                plainLine = coverage.size < COVERAGE_MIN_SOURCES,
            )
        }
    }
}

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
                message = answer,
                onAction = onAction,
                activeOrdinal = revealedCount,
                onHover = { count: Int? -> revealedCount = count },
                enter = animate,
                liveTimer = state.showRunTimer,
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
    item(key = "run-${runPrompt.promptId}-prompt", contentType = ROW_RUN_PROMPT) {
        ChatLane(narrow = narrow) {
            // Keyed on runPrompt so an answer always carries the current prompt id.
            val onAnswer = remember(onAction, runPrompt) {
                { answer: RunPromptChoice -> onAction(AskAction.RunPromptAnswered(runPrompt.promptId, answer)) }
            }
            RunPromptCard(ui = runPrompt, onAnswer = onAnswer)
        }
    }
}

// ── Message bubbles ─────────────────────────────────────────────────────────

// Content types of the thread's rows, so rows of one kind reuse each other's layout.
private const val ROW_ASSISTANT = "assistant"
private const val ROW_ANSWER = "answer"
private const val ROW_GROW_PROMPT = "grow-prompt"
private const val ROW_RUN_PROMPT = "run-prompt"

/** Key of the live draft row. */
private const val DRAFT_MESSAGE_KEY = "draft"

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

// Chat list content: every message, then the optional coach, grow prompt, run rail, run prompt and draft rows.
private fun LazyListScope.messageHistoryItems(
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
    onAddFolder: (BrainId) -> Unit,
    arrived: MutableSet<ChatTurnId?>,
    revealedDraft: String,
) {
    // Found once here so each row checks "latest" by id instead of rescanning the list. It is null
    // when no assistant message exists yet.
    val latestAssistant = messages.lastOrNull { it.role == ChatRole.ASSISTANT }
    // One row per message, each given a stable key so rows keep their state when the list changes.
    items(
        count = messages.size,
        key = { index -> messageKey(messages[index]) },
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
            FirstRunCoachItem(
                narrow = narrow,
                coach = coach,
                state = state,
                latestAssistant = latestAssistant,
                onAction = onAction,
                onGoToBrains = onGoToBrains,
            )
        }
    }
    val grow = state.growPrompt
    // Shown only for the turn the prompt was made for. With no assistant message, the left side is
    // null.
    if (grow != null && latestAssistant?.turnId == grow.turnId && !state.isRunning) {
        growPromptItem(
            narrow = narrow,
            onAction = onAction,
            onAddFolder = onAddFolder,
            grow = grow,
        )
    }
    // The trailing run row appears only when asked for, even if a run is active.
    if (activity != null && trailingRail) {
        runItem(
            narrow = narrow,
            state = state,
            activity = activity,
            onAction = onAction,
            arrivedTurns = arrived,
        )
    }
    // The extra rows use fixed keys and always follow the messages in this order: coach, grow,
    // run, run prompt, draft.
    if (runPrompt != null) {
        runPromptItem(
            narrow = narrow,
            runPrompt = runPrompt,
            onAction = onAction,
        )
    }
    if (draft != null) {
        answerItem(
            state = state,
            revealedDraft = revealedDraft,
            narrow = narrow,
        )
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
    val isLatestAssistant = message.role == ChatRole.ASSISTANT && message.id == latestAssistant?.id
    ChatLane(narrow = narrow) {
        AskMessage(
            message = message,
            retrieval = state.retrievalSummaries[message.turnId],
            coverage = coverageTicks(state, message),
            run = activity?.takeIf { it.running && it.turnId == message.turnId },
            // Only the latest answer's choices can still be picked.
            choicesLive = isLatestAssistant && !state.isRunning,
            tryAgainEnabled = !state.isRunning,
            sources = SourcesButton(shown = hasSources(state, message), open = state.sourcesFor == message.id),
            showCitations = state.showInlineCitations,
            tables = state.answerTables,
            onAction = onAction,
            onReportAnswer = onReportAnswer,
            feedbackNotes = state.feedbackNotes,
            canSaveDocument = state.canSaveDocument,
        )
    }
}

// Source passages under an answer; clicking a pill opens the matching citation.
@Composable
private fun askMessageQuotes(
    rendered: List<PassageQuote>,
    showAll: String,
    latestAction: State<(AskAction) -> Unit>,
    message: AskMessageItem,
    quotes: List<Pair<Int, PassageQuote>>,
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
    val litDuring = litDelegate.value
    // Remembered per holder so the rail gets the same callback on every recomposition.
    val onRailStep = remember(litDelegate) { { value: Int? -> updateLit(litDelegate, value) } }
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
    val litAfter = litDelegate.value
    val onRailStepAfter = remember(litDelegate) { { value: Int? -> updateLit(litDelegate, value) } }
    FinishedRail(
        message,
        onAction,
        litAfter,
        onRailStepAfter,
        Modifier.padding(bottom = RAIL_TO_ANSWER),
    )
}

private fun updateLit(litDelegate: MutableState<Int?>, value: Int?) {
    litDelegate.value = value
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

// Action row beneath an answer: try again, save as document, feedback controls, a copy
// and double-check menu, and a report entry.
@Composable
private fun AskMessageActions(
    message: AskMessageItem,
    feedbackNotes: FeedbackNotesUi,
    tryAgainEnabled: Boolean,
    canSaveDocument: Boolean,
    hasChoices: Boolean,
    clipboard: ClipboardManager,
    answerText: String,
    onAction: (AskAction) -> Unit,
    onReportAnswer: () -> Unit,
) {
    // Saving is offered only when the answer has no rephrasing choices attached.
    val saveDocument = canSaveDocument && !hasChoices

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        if (tryAgainEnabled) {
            AppIconButton(
                icon = DordatroIcon.Sync,
                contentDescription = "Try Again",
                onClick = remember(onAction, message) { { onAction(AskAction.TryAgainClicked(message.turnId)) } },
            )
        }
        if (saveDocument) {
            AppIconButton(
                icon = DordatroIcon.Document,
                contentDescription = "Save as Document",
                onClick = remember(onAction, message) { { onAction(AskAction.SaveDocumentClicked(message.id)) } },
                modifier = Modifier.testTag(SAVE_DOCUMENT_TAG),
            )
        }
        if (message.checkFailed) {
            LiveText(
                text = "Dordatro couldn't fully check this answer against your sources. Open the sources to confirm.",
                role = TextRole.Caption,
                tone = ContentTone.Warn,
            )
        }
        // Feedback follows the same rule as saving and is hidden while rephrasing choices are
        // attached.
        if (!hasChoices) {
            AnswerFeedbackButtons(
                feedback = message.feedback,
                notes = feedbackNotes,
                onRate = remember(onAction, message) { { rating: AnswerRating -> rateAnswer(onAction, message, rating) } },
                onReason = remember(onAction, message) { { reason: FeedbackReason -> pickFeedbackReason(onAction, message, reason) } },
                onSendNote = remember(onAction, message) { { note: String -> sendFeedbackNote(onAction, message, note) } },
            )
        }
        // Keyed on answerText so that a changed answer rebuilds the lambda; otherwise Copy would
        // put the earlier text on the clipboard.
        val copyAnswer = remember(clipboard, answerText) { { clipboard.setText(AnnotatedString(answerText)) } }
        // The menu entry tags the save with ExportSource.MENU, while the tile button above leaves
        // that argument at its default, so usage reporting can tell the two entry points apart.
        val saveAnswerDocument = remember(onAction, message) { { onAction(AskAction.SaveDocumentClicked(message.id, UsageEvent.ExportSource.MENU)) } }
        val doubleCheck = remember(onAction, message) { { onAction(AskAction.DoubleCheckClicked(message.turnId)) } }
        val answerMenuItems = buildList {
            // Copy and Report are always added, so the menu is never empty.
            add(MenuItem("Copy", copyAnswer))
            if (saveDocument) add(MenuItem("Save as Document", saveAnswerDocument))
            // Listed only for answers marked notChecked, and passes tryAgainEnabled along with it,
            // so it follows the same gate as the Try Again button.
            if (message.notChecked) add(MenuItem("Double-check This Answer", doubleCheck, tryAgainEnabled))
            add(MenuItem("Report This Answer…", onReportAnswer))
        }
        MoreMenuButton("More actions for this answer", answerMenuItems)
    }
}
