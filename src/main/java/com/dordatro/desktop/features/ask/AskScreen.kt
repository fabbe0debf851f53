package com.dordatro.desktop.features.ask

import androidx.compose.runtime.Composable
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.CoverageTick
import com.dordatro.desktop.ui.components.ScopeChip
import com.dordatro.desktop.ui.design.BrainIcons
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
            onOpenPlanBilling,
            onUpgrade,
            onReportAnswer,
            onAddFolder,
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
                description = Strings.askScopeRemove(document.name),
                onRemove = { onAction(AskAction.DocumentToggled(document.id)) },
            )
        }
    }
    return state.availableBrains.filter { it.selected }.map { brain ->
        ScopeChip(
            label = brain.name,
            description = Strings.askScopeRemove(brain.name),
            onRemove = { onAction(AskAction.BrainToggled(brain.id)) },
            icon = BrainIcons.forBrain(brain.id),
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
        answerLeadLambda0(retrieval, coverage)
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
