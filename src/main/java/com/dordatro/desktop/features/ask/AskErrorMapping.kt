/*
 * Turns the chat layer's domain errors (ChatError) and run-time errors (ChatExecutionError) into
 * AskUiError values for the ask screen. It also derives a short diagnostic string from the
 * resulting AskUiError. Callers map an error first with toAskUiError, then may call contactCode on
 * the result. Several distinct causes collapse into one UI variant, so neither the UI nor the
 * diagnostic code can always tell the original error apart.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.ProviderProblem
import com.dordatro.desktop.core.ai.agent.IneligibilityReason
import com.dordatro.desktop.core.ai.providerProblem
import com.dordatro.desktop.core.chat.ChatExecutionError
import com.dordatro.desktop.core.domain.chat.ChatError

import kotlin.text.Regex

/**
 * Because the when is used as an expression, it must cover every ChatError variant, so a new
 * variant will not compile until it is mapped here. ScopeTooLarge passes true only for the
 * DOCUMENTS kind and false for every other kind.
 */
internal fun ChatError.toAskUiError(): AskUiError = when (this) {
    is ChatError.InvalidQuestion -> when (reason) {
        ChatError.InvalidQuestionReason.BLANK -> AskUiError.QuestionBlank
        ChatError.InvalidQuestionReason.TOO_LONG -> AskUiError.QuestionTooLong
    }
    ChatError.EmptyScope -> AskUiError.ScopeEmpty
    is ChatError.RunAlreadyActive -> AskUiError.RunInProgress
    is ChatError.ScopeTooLarge -> AskUiError.ScopeTooLarge(
        maximum,
        size,
        kind == ChatError.ScopeTooLargeKind.DOCUMENTS,
    )
    is ChatError.ScopeBrainUnavailable -> AskUiError.ScopeBrainMissing
    is ChatError.CrossWorkspaceScope -> AskUiError.CrossWorkspaceScope
    is ChatError.ThreadNotFound,
    is ChatError.TurnNotFound,
    is ChatError.TurnNotRetryable,
    ChatError.TeamPrincipalUnavailable,
    ChatError.WorkspaceManifestUnavailable,
    -> AskUiError.OperationFailed
    // PersistenceFailure sits on its own line but lands on the same OperationFailed as the lookup
    // failures above.
    ChatError.PersistenceFailure -> AskUiError.OperationFailed
}

/**
 * Both levels of the when are exhaustive expressions, so new ChatExecutionError or AIError
 * variants must be mapped before this compiles. AgentFailed and ModelIneligible carry plain
 * strings, which are matched by exact enum constant name; a string that matches no constant falls
 * back to a generic variant.
 */
internal fun ChatExecutionError.toAskUiError(): AskUiError = when (this) {
    is ChatExecutionError.AIFailed -> when (val error = error) {
        AIError.ProviderNotConfigured -> AskUiError.ProviderNotConfigured
        AIError.AuthenticationFailed -> AskUiError.AuthenticationFailed
        AIError.DeviceNotAllowed -> AskUiError.DeviceNotAllowed
        AIError.ModelUnavailable -> AskUiError.ModelUnavailable
        is AIError.RateLimited -> AskUiError.RateLimited(error.retryAfterSeconds)
        AIError.NetworkUnavailable -> AskUiError.NetworkUnavailable
        AIError.Timeout -> AskUiError.Timeout
        AIError.StreamInterrupted -> AskUiError.StreamInterrupted
        // The user's provider refused the request; known provider problems
        // get their own messages.
        is AIError.ProviderRejectedRequest -> when (error.providerProblem()) {
            // Any providerProblem result other than these two falls to OperationFailed.
            ProviderProblem.OUT_OF_CREDIT -> AskUiError.ProviderOutOfCredit
            ProviderProblem.TOO_LARGE_FOR_PLAN -> AskUiError.ProviderTooLargeForPlan
            else -> AskUiError.OperationFailed
        }
        AIError.InvalidResponse,
        is AIError.UnknownProviderFailure,
        -> AskUiError.OperationFailed
        AIError.TeamPolicyDisabled -> AskUiError.TeamAiDisabled
        AIError.TeamRedactionUnavailable -> AskUiError.TeamRedactionUnavailable
        AIError.TeamPolicyStale -> AskUiError.TeamPolicyChanged
        // This shares a target with TeamRedactionUnavailable, so the two causes look the same in
        // the UI and in contactCode.
        AIError.TeamResidualCheckFailed -> AskUiError.TeamRedactionUnavailable
        AIError.TeamGatewayUnavailable -> AskUiError.TeamGatewayUnavailable
        AIError.RedactionUnsupportedLanguage -> AskUiError.RedactionUnsupportedLanguage
        AIError.RedactionModelUnavailable -> AskUiError.RedactionModelUnavailable
        AIError.NotEntitled -> AskUiError.AiNotEntitled
        is AIError.PersonalRouteNotEligible -> AskUiError.PersonalRouteNotEligible(error.reason)
        is AIError.QuotaExhausted -> AskUiError.AiQuotaExhausted(error.resetsAt)
        is AIError.RunLimitReached -> AskUiError.AiRunLimitReached
        is AIError.TrialDayLimit -> AskUiError.AiTrialDayLimit(error.resetsAt)
        AIError.TrialUnavailable -> AskUiError.AiTrialUnavailable
        AIError.RunConcurrent -> AskUiError.AiRunConcurrent
        is AIError.MemberCapExhausted -> AskUiError.AiMemberCapExhausted(error.resetsAt)
        AIError.RequestTooLarge -> AskUiError.AiRequestTooLarge
        AIError.ToolProtocolUnsupported -> AskUiError.AgentProtocolUnsupported
        // This is the same variant that ModelIneligible falls back to when its reason string
        // matches no IneligibilityReason.
        AIError.ModelToolUseUnsupported -> AskUiError.AgentModelIneligible
        AIError.ToolPayloadTooLarge,
        AIError.ToolSchemaRejected,
        AIError.MalformedToolCall,
        -> AskUiError.AgentProtocolFailed
        is AIError.RequestDuplicate -> AskUiError.AgentRequestAmbiguous
        AIError.UsageOverrun -> AskUiError.AgentUsageOverrun
        AIError.LocalModelNotReady -> AskUiError.LocalModelNotReady
        AIError.LocalEngineFailed -> AskUiError.LocalEngineFailed
        AIError.PromptTooLarge -> AskUiError.LocalPromptTooLarge
    }
    is ChatExecutionError.SearchFailed -> AskUiError.SearchFailed
    is ChatExecutionError.ScopeUnavailable -> AskUiError.ScopeBrainMissing
    is ChatExecutionError.LimitReached -> AskUiError.RunLimitReached(limit)
    // KnowledgeScopeRequired and RunRefused reuse the ScopeEmpty and RunInProgress variants that
    // the ChatError mapping also produces.
    ChatExecutionError.KnowledgeScopeRequired -> AskUiError.ScopeEmpty
    ChatExecutionError.RunRefused -> AskUiError.RunInProgress
    is ChatExecutionError.CompletionLost -> AskUiError.SourcesChangedDuringRun
    is ChatExecutionError.AgentFailed ->
        AgentErrorCode.entries.firstOrNull { it.name == code }
            ?.let(AskUiError::AgentRunFailed)
            ?: AskUiError.OperationFailed
    is ChatExecutionError.ModelIneligible ->
        IneligibilityReason.entries.firstOrNull { it.name == reason }
            ?.let(AskUiError::AgentModelNotEligible)
            ?: AskUiError.AgentModelIneligible
}

/**
 * Matches a lowercase letter or digit followed by an uppercase letter. Inserting an underscore
 * between them turns AiRunLimitReached into Ai_Run_Limit_Reached, then into AI_RUN_LIMIT_REACHED
 * once uppercased. Adjacent capitals are not split.
 */
private val CAMEL_BOUNDARY = Regex("([a-z0-9])([A-Z])")

/**
 * Stable diagnostic code for the mapped [AskUiError]: the variant's name in
 * upper snake case, followed by `:` and its payload where the variant carries
 * one. Returns null for question validation errors.
 */
internal fun AskUiError.contactCode(): String? {
    // Question validation errors are rejected before any name processing, so they never produce a
    // code.
    if (this == AskUiError.QuestionBlank || this == AskUiError.QuestionTooLong) return null
    // The code comes from the runtime class name, so renaming an AskUiError variant changes the
    // code it emits.
    val base = (this::class.simpleName.orEmpty())
        .replace(CAMEL_BOUNDARY, "$1_$2")
        .uppercase()
    // Only these four variants add a payload; others that carry data, such as RateLimited or
    // ScopeTooLarge, emit the bare name.
    val detail = when (this) {
        is AskUiError.AgentRunFailed -> code.name
        is AskUiError.RunLimitReached -> limit
        is AskUiError.AgentModelNotEligible -> reason.name
        is AskUiError.PersonalRouteNotEligible -> reason.name
        else -> null
    }
    // A null or blank detail omits the colon entirely; for example, a RunLimitReached whose limit
    // is blank yields just RUN_LIMIT_REACHED.
    return if (detail.isNullOrBlank()) base else "$base:$detail"
}
