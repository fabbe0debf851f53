package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.document.DocumentDating
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import kotlin.random.Random

class AskViewModel {

    /**
     * Immutable snapshot; every field has a default, so a bare constructor call gives the empty
     * screen. tipSeed is drawn once per construction, and copy() keeps the existing seed unless
     * one is passed, so tips stay stable across updates. The per-turn maps are keyed by
     * ChatTurnId, while passages are keyed by the assistant ChatMessageId.
     */
    private data class LocalState(
        val selectedThreadId: ChatThreadId? = null,
        val selectedBrainIds: List<BrainId> = emptyList(),
        val selectedDocumentIds: List<DocumentId> = emptyList(),
        val scopeInitialized: Boolean = false,
        /** Per-ViewModel seed; defaults to a fresh random value. */
        val tipSeed: Long = Random.nextLong(),
        val composerText: String = "",
        val executionState: AskExecutionState = AskExecutionState.Idle,
        val currentAssistantDraft: String? = null,
        val operationError: AskUiError? = null,
        val dialog: AskDialogState? = null,
        val citationPopover: CitationPopoverState? = null,
        /** Message id whose Sources source-card list is revealed, or null. */
        val sourcesFor: ChatMessageId? = null,
        val sourceDatings: Map<DocumentVersionId, DocumentDating> = emptyMap(),
        /** Per-message resolved citation passages, keyed by the assistant message id. */
        val passages: Map<ChatMessageId, List<CitationPassage>> = emptyMap(),
        /** Per-turn retrieval summaries, keyed by the turn id. */
        val retrievalSummaries: Map<ChatTurnId, RetrievalSummary> = emptyMap(),
        /** Per-turn scoring details, keyed by the turn id, like [retrievalSummaries]. */
        val hiddenDetails: Map<ChatTurnId, HiddenDetails> = emptyMap(),
        /** Per-turn answer timing, keyed by the turn id, like [retrievalSummaries]. */
        val answerTimings: Map<ChatTurnId, AnswerTimingUi> = emptyMap(),
        /** Ephemeral run activity. */
        val activity: RunActivity? = null,
        /** Thread the in-flight ask was started against. */
        val runThreadId: ChatThreadId? = null,
        /** Question parked while a sign-in gate resolves. */
        val pendingQuestion: String? = null,
        /** The trial gate shown for a signed-out ask (see [TrialGateUi]). */
        val trialGate: TrialGateUi? = null,
        /** The typed sign-in gate shown when an ask needs sign-in (see [SignInGateUi]). */
        val signInGate: SignInGateUi? = null,
        /** The first-run coach step (see [FirstRunCoach]), or null. */
        val coach: FirstRunCoach? = null,
        /** True while this session uses the bundled sample. */
        val firstRunSample: Boolean = false,
        /** The grow prompt, or null. */
        val growPrompt: GrowPromptUi? = null,
        /** The run prompt state; see [RunPromptUi]. */
        val runPrompt: RunPromptUi? = null,
        /** Transient dismissal of the usage banner. */
        val usageBannerDismissed: DismissedUsageBanner? = null,
    ) {
        /** True while a turn is actively retrieving/generating. */
        val running: Boolean
            get() =
                executionState is AskExecutionState.Retrieving || executionState is AskExecutionState.Generating

        /**
         * The execution state to SHOW for the selected thread. A running turn is bound to
         * [runThreadId], so while another thread (or none) is selected it shows as idle.
         */
        val visibleExecution: AskExecutionState
            get() =
                if (running && runThreadId != null &&
                    (selectedThreadId == null || runThreadId != selectedThreadId)
                ) {
                    // A run started on one thread stays hidden while the user views another thread
                    // or none, so its spinner never shows on the wrong conversation. If
                    // runThreadId is null while running, this branch is skipped and the real state
                    // shows.
                    AskExecutionState.Idle
                } else {
                    // Non-running states pass through whatever thread is selected. A running state
                    // shows only when its thread is the selected one or runThreadId is null.
                    executionState
                }
    }

}
