/*
 * Lists every failure the Ask screen can show, as a sealed interface of singleton objects and
 * small data classes. Each case carries only the limits, times or codes its wording needs. Because
 * the interface is sealed, an exhaustive when over it stops compiling when a case is added, until
 * that case is handled. isDeviceRefusal marks the cases that concern this device's standing.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.ai.agent.IneligibilityReason
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import java.time.Instant

/** A failure the Ask screen explains to the user; askErrorText words each one. */
sealed interface AskUiError {
    /**
     * Singleton cases compare by identity, so isDeviceRefusal can test DeviceNotAllowed with ==.
     */
    data object QuestionBlank : AskUiError
    data object QuestionTooLong : AskUiError
    data object NoAnswerToSave : AskUiError
    data object ScopeEmpty : AskUiError

    /** [documents] tells a too-large document selection from too many brains. */
    data class ScopeTooLarge(val maximum: Int, val size: Int, val documents: Boolean) : AskUiError
    data object ScopeBrainMissing : AskUiError
    data object CrossWorkspaceScope : AskUiError
    data object SourceFileMissing : AskUiError
    data object SourceFileUnopenable : AskUiError
    data object SourceNotOnThisComputer : AskUiError
    data object ProviderNotConfigured : AskUiError
    data object AuthenticationFailed : AskUiError
    data object DeviceNotAllowed : AskUiError
    data object ModelUnavailable : AskUiError
    data object ProviderOutOfCredit : AskUiError
    data object ProviderTooLargeForPlan : AskUiError
    /**
     * retryAfterSeconds may be null, so the wording has to cope with no wait time.
     */
    data class RateLimited(val retryAfterSeconds: Int?) : AskUiError
    data object NetworkUnavailable : AskUiError
    data object Timeout : AskUiError
    data object StreamInterrupted : AskUiError
    data object SearchFailed : AskUiError
    data object OperationFailed : AskUiError
    data object TeamAiDisabled : AskUiError
    data object TeamRedactionUnavailable : AskUiError
    data object TeamPolicyChanged : AskUiError
    data object TeamGatewayUnavailable : AskUiError
    data object RedactionUnsupportedLanguage : AskUiError
    data object RedactionModelUnavailable : AskUiError
    data object AiNotEntitled : AskUiError
    /**
     * Example: PersonalRouteNotEligible with REVOKED, DEVICE_CONFLICT or DEVICE_NO_PLACE counts as
     * a device refusal. With any other RouteDenial it does not. DeviceNotAllowed always counts.
     */
    data class PersonalRouteNotEligible(val reason: RouteDenial) : AskUiError
    /**
     * resetsAt is nullable here and in the member-cap and trial-day cases, so a reset time cannot
     * be assumed.
     */
    data class AiQuotaExhausted(val resetsAt: Instant?) : AskUiError
    data class AiMemberCapExhausted(val resetsAt: Instant?) : AskUiError
    data object AiRequestTooLarge : AskUiError
    data object AiRunLimitReached : AskUiError
    data class AiTrialDayLimit(val resetsAt: Instant?) : AskUiError
    data object AiTrialUnavailable : AskUiError
    data object AiRunConcurrent : AskUiError
    data object AgentProtocolUnsupported : AskUiError
    data object AgentModelIneligible : AskUiError
    data object AgentProtocolFailed : AskUiError
    data object AgentRequestAmbiguous : AskUiError
    data object AgentUsageOverrun : AskUiError

    /** A run limit; [limit] names an AgentErrorCode when the agent hit it. */
    data class RunLimitReached(val limit: String, val bound: String? = null) : AskUiError
    /**
     * Carries the agent's own AgentErrorCode, so the wording can follow the agent's reason for
     * failing.
     */
    data class AgentRunFailed(val code: AgentErrorCode) : AskUiError
    /**
     * Carries the IneligibilityReason, unlike AgentModelIneligible, which carries none.
     */
    data class AgentModelNotEligible(val reason: IneligibilityReason) : AskUiError
    data object RunInProgress : AskUiError
    data object SourcesChangedDuringRun : AskUiError
    data object LocalModelNotReady : AskUiError
    data object LocalEngineFailed : AskUiError
    data object LocalPromptTooLarge : AskUiError

    /** A refusal caused by this device's standing, after which the standing is read again. */
    val isDeviceRefusal: Boolean
        get() = this == DeviceNotAllowed ||
            (this is PersonalRouteNotEligible && reason in setOf(RouteDenial.DEVICE_CONFLICT, RouteDenial.DEVICE_NO_PLACE, RouteDenial.REVOKED))
}
