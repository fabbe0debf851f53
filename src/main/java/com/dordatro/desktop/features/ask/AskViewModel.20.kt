package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.failureStage
import com.dordatro.desktop.core.chat.ChatExecutionError
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.ui.components.ContentState
import java.time.Instant

/** Per-turn retention limits for details kept in memory. */
private const val MAX_TURNS_WITH_HIDDEN_DETAILS = 50
/**
 * Timing follows the hidden-details limit, so changing that one changes both.
 */
private const val MAX_TURNS_WITH_TIMING = MAX_TURNS_WITH_HIDDEN_DETAILS
/**
 * Degraded details are kept for fewer turns (20) than hidden details and timing (50).
 */
private const val MAX_TURNS_WITH_DEGRADED = 20
private const val GROW_PROMPT_MAX_DOCUMENTS = 5

/** The map's newest [count] entries, preserving insertion order. */
private fun <K, V> Map<K, V>.newest(count: Int): Map<K, V> =
    if (size <= count) this else entries.drop(size - count).associate { it.key to it.value }

/** Finalize a run's activity snapshot as the turn settles. */
fun RunActivity.ended(phase: ActivityPhase, now: Instant): RunActivity {
    // DONE and DONE_UNCHECKED both settle the activity. Only then are calls marked done and
    // still-READING files shown as READ. Other phases leave calls and files as they were.
    val done = phase == ActivityPhase.DONE || phase == ActivityPhase.DONE_UNCHECKED
    // An existing endedAt is kept, so settling an already-ended run does not move its end time.
    return copy(
        calls = calls.map { if (done) it.copy(done = true) else it },
        files = files.map { file ->
            if (done && file.progress == FileProgress.READING) file.copy(progress = FileProgress.READ) else file
        },
        endedAt = endedAt ?: now,
        phase = phase,
    )
}

/** The scope tray's row for this document from its persisted status. */
private fun Document.toScopeItem(selected: Boolean) = ScopeDocumentItem(
    documentId = id,
    brainId = brainId,
    displayName = displayName,
    indexed = status == DocumentStatus.Ready,
    unsupported = status is DocumentStatus.Failed,
    selected = selected,
    missingAtSource = status == DocumentStatus.MissingAtSource,
)

/** `null` = not yet observed; empty = none; otherwise loaded. */
private fun contentState(observed: List<*>?): ContentState = when {
    // Not yet observed stays distinct from empty, so the tray shows Unknown instead of "none"
    // while loading.
    observed == null -> ContentState.Unknown
    observed.isEmpty() -> ContentState.Empty
    else -> ContentState.Loaded
}

/** Domain failure → a stable, content-free diagnostic `error_code`. */
private fun ChatExecutionError.reportCode(): String = when (this) {
    is ChatExecutionError.AIFailed -> "ai_${error::class.simpleName}"
    is ChatExecutionError.SearchFailed -> "search_$code"
    is ChatExecutionError.AgentFailed -> "agent_$code"
    else -> this::class.simpleName ?: "unknown"
}

/** Failure class — the [AIError] subtype for provider failures, the error's own class name otherwise. */
private fun ChatExecutionError.errorClass(): String? =
    ((this as? ChatExecutionError.AIFailed)?.error ?: this)::class.simpleName

/**
 * Where the run failed — the [AIError]'s own failure stage for provider failures, `quota` for
 * limits, `unknown` otherwise.
 */
private fun ChatExecutionError.failureStage(): String = when (this) {
    is ChatExecutionError.AIFailed -> error.failureStage()
    is ChatExecutionError.LimitReached -> "quota"
    else -> "unknown"
}

/** Coarse `model_provider`: the product ([AiRoute.DORDATRO_AI]), the user's own key or local, never a vendor name. */
private fun AiRoute.reportProvider(): String = when (this) {
    // These are coarse report labels; keep vendor names out of them.
    AiRoute.DORDATRO_AI -> "dordatro"
    AiRoute.OWN_KEY -> "own_key"
    AiRoute.LOCAL -> "local"
}

/** Hosted routes report no model; own key reports coarse `custom`. */
private fun AiRoute.reportModel(): String? = when (this) {
    // The hosted route reports no model at all.
    AiRoute.DORDATRO_AI -> null
    AiRoute.OWN_KEY -> "custom"
    AiRoute.LOCAL -> "local"
}

/**
 * Provider HTTP status when the failure carries one: `ProviderRejectedRequest` and
 * `UnknownProviderFailure` only.
 */
private fun ChatExecutionError.httpStatus(): Int? = when (val ai = (this as? ChatExecutionError.AIFailed)?.error) {
    is AIError.ProviderRejectedRequest -> ai.httpStatus
    is AIError.UnknownProviderFailure -> ai.httpStatus
    else -> null
}
