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

/**
 * Keeps the ask screen's state in the private LocalState data class, so a change can be made with
 * copy() and two snapshots with equal fields compare equal. Per-answer data is keyed separately:
 * passages by message, retrieval summaries, hidden details and timings by turn, and source datings
 * by document version.
 */
class AskViewModel {

    // Immutable snapshot of the ask screen's own state: selections, composer,
    // run progress, dialogs, gates, prompts and dismissed banners.
    private data class LocalState(
        val selectedThreadId: ChatThreadId?,
        val selectedBrainIds: List<BrainId>,
        val selectedDocumentIds: List<DocumentId>,
        val scopeInitialized: Boolean,
        val tipSeed: Long,
        val composerText: String,
        val executionState: AskExecutionState,
        val currentAssistantDraft: String?,
        val operationError: AskUiError?,
        val dialog: AskDialogState?,
        val citationPopover: CitationPopoverState?,
        val sourcesFor: ChatMessageId?,
        val sourceDatings: Map<DocumentVersionId, DocumentDating>,
        val passages: Map<ChatMessageId, List<CitationPassage>>,
        val retrievalSummaries: Map<ChatTurnId, RetrievalSummary>,
        val hiddenDetails: Map<ChatTurnId, HiddenDetails>,
        val answerTimings: Map<ChatTurnId, AnswerTimingUi>,
        val activity: RunActivity?,
        val runThreadId: ChatThreadId?,
        val pendingQuestion: String?,
        val trialGate: TrialGateUi?,
        val signInGate: SignInGateUi?,
        val coach: FirstRunCoach?,
        val firstRunSample: Boolean,
        val growPrompt: GrowPromptUi?,
        val runPrompt: RunPromptUi?,
        val usageBannerDismissed: DismissedUsageBanner?,
    )
}
