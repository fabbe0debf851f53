package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.domain.chat.ChatPin
import com.dordatro.desktop.core.domain.document.DocumentDating
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.search.evidence.RetrievalSummary
import com.dordatro.desktop.ui.components.AnswerTableLimits
import com.dordatro.desktop.ui.components.ContentState

const val DEEP_SOURCE_PROFILE = "DEEP_SOURCE"

/** The limit to offer an upgrade for, when a personal-workspace account can upgrade. */
fun AskUiState.limitUpgradeFor(error: AskUiError): UsageEvent.AskLimit? =
    if (!personalWorkspace || accountPlan?.canUpgrade != true) null
    else error.upgradeableLimit()

/** The Ask errors that the user can resolve by upgrading. */
fun AskUiError.upgradeableLimit(): UsageEvent.AskLimit? = when (this) {
    // Errors mapped to null are not offered an upgrade.
    AskUiError.AiRunLimitReached -> UsageEvent.AskLimit.RUN
    is AskUiError.AiTrialDayLimit -> UsageEvent.AskLimit.TRIAL_DAY
    is AskUiError.AiQuotaExhausted -> UsageEvent.AskLimit.TRIAL_TOTAL
    AskUiError.AiNotEntitled -> UsageEvent.AskLimit.NOT_ENTITLED
    else -> null
}

/**
 * One immutable snapshot of the Ask screen. The defaults describe a screen before anything has
 * loaded: list loads start as ContentState.Unknown, the provider as Checking, and execution as
 * Idle. The getters below are recomputed from these fields on every read, so they are never set
 * and cannot drift out of sync. selectedBrainIds keeps the order of availableBrains.
 */
data class AskUiState(
    val threads: List<ThreadListItem> = emptyList(),
    val selectedThreadId: ChatThreadId? = null,
    val messages: List<AskMessageItem> = emptyList(),
    /** Load state of [messages]. */

    val messagesContent: ContentState = ContentState.Unknown,
    val availableBrains: List<ScopeBrainItem> = emptyList(),
    /**
     * Load state of [availableBrains], which cannot carry the distinction on its own: empty is
     * also its initial value.
     */

    val brainsContent: ContentState = ContentState.Unknown,
    /** Number of documents in scope. */

    val scopeDocumentCount: Int? = null,
    val availableDocuments: List<ScopeDocumentItem> = emptyList(),
    val composerText: String = "",
    val executionState: AskExecutionState = AskExecutionState.Idle,
    val currentAssistantDraft: String? = null,
    val operationError: AskUiError? = null,
    /** What the Ask route needs to *run*. */

    val providerState: AskProviderState = AskProviderState.Checking,
    /** The active dialog, if any. */

    val dialog: AskDialogState? = null,
    /** The open citation popover, if any. */

    val citationPopover: CitationPopoverState? = null,
    /** The message whose source list is expanded, if any. */

    val sourcesFor: ChatMessageId? = null,
    /** The usage notice above the timeline, when there is one. */

    val usageBanner: AskUsageBanner? = null,
    val personalWorkspace: Boolean = false,
    val accountPlan: AskAccountPlan? = null,
    val deviceStanding: DeviceStanding? = null,
    /** Retrieval summaries by turn id. */

    val retrievalSummaries: Map<ChatTurnId, RetrievalSummary> = emptyMap(),
    /** What the current run is doing, for the status bar. */

    val activity: RunActivity? = null,
    /**
     * Whether something *else* in the workspace is running right now. Consulted by [hasStatus]
     * only while [executionState] is idle.
     */

    val workspaceRunActive: Boolean = false,
    val routeBadge: String? = null,
    /** The applied AI route, if any. */

    val route: AiRouteSummary? = null,
    /** Whether the timeline renders citation markers as tappable chips. */

    val showInlineCitations: Boolean = false,
    /** Limits for scrolling wide answer tables, or null when they are not scrolled. */

    val answerTables: AnswerTableLimits? = null,
    /** Whether the AI-composed answer notice is shown. */

    val showAiNotice: Boolean = false,
    /** Whether a single elapsed run timer is shown. */

    val showRunTimer: Boolean = false,
    /** The timing of a run that failed. */

    val failedTiming: AnswerTimingUi? = null,
    /** Notes for the negative feedback reasons. */

    val feedbackNotes: FeedbackNotesUi = FeedbackNotesUi(),
    /** Source datings, keyed by document version. */

    val sourceDatings: Map<DocumentVersionId, DocumentDating> = emptyMap(),
    /** The thread a run is currently executing in. */

    val runningThreadId: ChatThreadId? = null,
    /** Pins for the open thread. */

    val chatPins: List<ChatPin> = emptyList(),
    /** The thread is at the pin cap, so [Ask] must not offer a new pin on any message. */

    val pinLimitReached: Boolean = false,
    /** Tips for the Start screen. */

    val startTips: List<String> = emptyList(),
    /** Job cards for the Start screen. */

    val startJobs: List<JobCardItem> = emptyList(),
    /** Whether an answer can be saved as a document. */

    val canSaveDocument: Boolean = false,
    /** The documents in scope at the moment each turn was asked. */

    val turnScopes: Map<ChatTurnId, List<DocumentId>> = emptyMap(),
    /** Whether the trial has been offered. */

    val trialOffered: Boolean = false,
    /** The trial gate, if shown. */

    val trialGate: TrialGateUi? = null,
    /** The sign-in gate, if shown. */

    val signInGate: SignInGateUi? = null,
    /** First-run coaching, if any. */

    val coach: FirstRunCoach? = null,
    /** A nudge for growing the brain, or null. */

    val growPrompt: GrowPromptUi? = null,
    /** The pre-run proposal, or null. */

    val runPrompt: RunPromptUi? = null,
    val firstRunSample: Boolean = false,
    /** Whether the route is in protected cloud mode. */

    val protectedCloud: Boolean = false
) {
    /** The brain IDs for a send, derived from [availableBrains]' `selected` flags. */
    val selectedBrainIds: List<BrainId>
        get() = availableBrains
            .filter { it.selected }
            .map { it.id }

    /** The draft is shown by the timeline except when a failed run is explained by [AskExecutionState]. */
    val renderedDraft: String?
        get() = currentAssistantDraft.takeIf {
            // A Failed state hides any partial draft, so the failure is explained once instead of
            // beside half an answer. The draft itself stays in state. Because hasConversation
            // reads this value, a failed run with no stored messages counts as no conversation.
            it != null && executionState !is AskExecutionState.Failed
        }

    // True once a message is stored or a draft is visible. hasStatus pairs it with
    // scopeDocumentCount == 0, so an empty scoped library raises a status only after a
    // conversation existed. A null count never raises one.
    val hasConversation: Boolean
        get() = messages.isNotEmpty() || renderedDraft != null

    // Only Retrieving and Generating count. Idle, Failed, Cancelled and any other state read as
    // not running. hasStatus relies on this to show the deep-source notice only while a run is
    // live.
    val isRunning: Boolean
        get() = executionState is AskExecutionState.Retrieving ||
            executionState is AskExecutionState.Generating

    /** The readiness blocker backing the banner, or null when the route is ready to run. */
    val localNotReady: AskProviderState.LocalNotReady?
        get() = providerState as? AskProviderState.LocalNotReady

    /** Whether the status rail will hold anything ([AskStatus]). */
    val hasStatus: Boolean
        get() = trialGate != null ||
            signInGate != null ||
            localNotReady != null ||
            providerState is AskProviderState.AgentModelIneligible ||
            operationError != null ||
            usageBanner != null ||
            // A deep-source run in progress.
            (isRunning && activity?.profile == DEEP_SOURCE_PROFILE) ||
            activity?.sourcesNoLongerReadable != null ||
            (executionState is AskExecutionState.Failed) ||
            (executionState is AskExecutionState.Cancelled && activity == null) ||
            (executionState == AskExecutionState.Idle && this.workspaceRunActive) ||
            // A scoped library that carried a conversation and now reads empty.
            (scopeDocumentCount == 0 && hasConversation)
}
