package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.agent.prompt.RunPrompt
import com.dordatro.desktop.core.ai.AIUsage
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.AnswerDegraded
import com.dordatro.desktop.core.domain.chat.ClarificationChoice
import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.core.domain.chat.MessageCitationDraft
import com.dordatro.desktop.core.search.evidence.RetrievalStatus
import com.dordatro.desktop.core.search.evidence.RetrievalSummary

/**
 * The interface is sealed, so a `when` over it can be exhaustive without an else branch. Adding a
 * subtype makes every such `when` fail to compile until it handles the new event.
 */
sealed interface ChatExecutionEvent {
    /**
     * Data objects are singletons: match them with `is` or `==`. Their toString prints the bare
     * object name.
     */
    data object RetrievalStarted : ChatExecutionEvent
    /**
     * [summary] defaults to null, so a completed retrieval may report only a source count.
     */
    data class RetrievalCompleted(
        val sourceCount: Int,
        val summary: RetrievalSummary? = null,
    ) : ChatExecutionEvent
    data object GenerationStarted : ChatExecutionEvent
    /**
     * Data-class equality compares only the text, so two identical chunks compare equal even
     * though each one is a separate piece of the stream. Deduplicating deltas by equality would
     * drop repeated text.
     */
    data class TextDelta(val text: String) : ChatExecutionEvent

    // --- Agent run events ---
    /** A run started under [profile]. */
    data class RunStarted(val profile: String) : ChatExecutionEvent
    /** The agent published or updated its task plan. */
    data class PlanUpdated(val steps: List<String>) : ChatExecutionEvent
    /** A tool call began. */
    data class CapabilityStarted(
        val displayName: String,
        val ordinal: Int,
        val kind: CapabilityKind = CapabilityKind.OTHER,
        val targets: List<ProgressTarget> = emptyList(),
    ) : ChatExecutionEvent {
        // Leaves out the display name and reports only the number of targets.
        override fun toString(): String =
            "CapabilityStarted(ordinal=$ordinal, kind=$kind, targets=${targets.size})"
    }
    /** Mid-call detail for the call identified by [ordinal]. */
    data class CapabilityProgress(
        val displayName: String,
        val ordinal: Int,
        val counts: Map<String, Int>,
    ) : ChatExecutionEvent
    /** A tool call finished. */
    data class CapabilityCompleted(
        val displayName: String,
        val ordinal: Int,
        val counts: Map<String, Int>,
        val targets: List<ProgressTarget> = emptyList(),
    ) : ChatExecutionEvent {
        // Leaves out the display name and reports only the number of targets.
        override fun toString(): String =
            "CapabilityCompleted(ordinal=$ordinal, counts=$counts, targets=${targets.size})"
    }
    /** The agent began drafting its answer. */
    data object DraftingStarted : ChatExecutionEvent
    /** The run paused to ask the user something; [prompt] carries what to ask. */
    data class PromptRequested(val promptId: String, val prompt: RunPrompt) : ChatExecutionEvent
    /** Source count of the run so far, with an optional coverage percentage. */
    data class EvidenceUpdated(val sourceCount: Int, val coveragePercent: Int? = null) : ChatExecutionEvent
    /** The self-check began. */
    data object VerificationStarted : ChatExecutionEvent
    /** Number of sources cited so far. */
    data class SourcesChanged(val count: Int) : ChatExecutionEvent
    /**
     * Carries reply text together with the clarification choices offered. [usage] defaults to
     * null, so consumers must handle its absence.
     */
    data class NeedsInput(
        val answer: String,
        val choices: List<ClarificationChoice>,
        val usage: AIUsage? = null,
    ) : ChatExecutionEvent
    /** A limit was reached before the model answered; [bound] optionally describes it. */
    data class LimitReached(
        val limit: String,
        val usage: AIUsage? = null,
        val bound: String? = null,
    ) : ChatExecutionEvent

    // --- Reply events ---
    /** The run completed with [citations] and optional [usage]; [category] classifies the answer,
     *  [check] is the self-check verdict and [degraded] marks a degraded answer. */
    data class Completed(
        val finalText: String,
        val citations: List<MessageCitationDraft>,
        val usage: AIUsage? = null,
        val category: AnswerCategory = AnswerCategory.ANSWERED,
        val hidden: HiddenDetails? = null,
        val check: AnswerCheck? = null,
        val degraded: AnswerDegraded? = null,
    ) : ChatExecutionEvent
    /** Terminal local answer without retrieval sources; [summary] is the retrieval summary, if any. */
    data class CompletedWithoutSources(
        val status: RetrievalStatus,
        val localAnswer: String,
        val summary: RetrievalSummary? = null,
    ) : ChatExecutionEvent
    /** The run failed with [error]. */
    data class Failed(val error: ChatExecutionError) : ChatExecutionEvent
}
