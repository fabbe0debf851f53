package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import java.time.Instant

/**
 * Map a failure to the provider problem an operator should know about.
 * Null for failures with no mapped problem.
 */
fun AIError.providerProblem(): ProviderProblem? = when (this) {
    is AIError.ProviderRejectedRequest -> when (httpStatus) {
        // Only 402 and 413 map to a problem; other rejected statuses give null.
        HTTP_PAYMENT_REQUIRED -> ProviderProblem.OUT_OF_CREDIT
        HTTP_PAYLOAD_TOO_LARGE -> ProviderProblem.TOO_LARGE_FOR_PLAN
        else -> null
    }
    is AIError.RateLimited -> ProviderProblem.RATE_LIMITED
    AIError.AuthenticationFailed -> ProviderProblem.KEY_REFUSED
    else -> null
}

/**
 * Map a failure to the pipeline stage that produced it.
 */
fun AIError.failureStage(): String = when {
    // Branches are tried in order: equality matches errors without data, is-checks match those
    // carrying fields, and anything unmatched falls back to request.
    this == AIError.Timeout -> "timeout"
    this == AIError.NetworkUnavailable || this == AIError.TeamGatewayUnavailable -> "network"
    this == AIError.InvalidResponse || this == AIError.MalformedToolCall -> "parse"
    this == AIError.StreamInterrupted || this == AIError.LocalEngineFailed -> "stream"
    this == AIError.AuthenticationFailed || this == AIError.DeviceNotAllowed -> "auth"
    this is AIError.RateLimited || this is AIError.RunLimitReached || this is AIError.TrialDayLimit ||
        this == AIError.NotEntitled || this == AIError.TrialUnavailable || this == AIError.UsageOverrun -> "quota"
    // A 402 counts as quota, in line with OUT_OF_CREDIT above.
    this is AIError.ProviderRejectedRequest -> if (httpStatus == HTTP_PAYMENT_REQUIRED) "quota" else "request"
    this is AIError.UnknownProviderFailure -> "unknown"
    else -> "request"
}

/** HTTP 402 Payment Required. */
private const val HTTP_PAYMENT_REQUIRED = 402

/** HTTP 413 Payload Too Large. */
private const val HTTP_PAYLOAD_TOO_LARGE = 413

/** Closed error model for AI failures; each case carries a stable [code]. */
sealed interface AIError {
    /**
     * Each case fixes its own code, all prefixed "ai_" and distinct across cases. The code never
     * depends on a case's fields, so two RateLimited values with different delays differ under
     * equals but report the same code.
     */
    val code: String

    /**
     * Data objects are singletons, so these field-less cases compare equal only to themselves, and
     * toString prints the case name.
     */
    data object ProviderNotConfigured : AIError {
        override val code = "ai_provider_not_configured"
    }

    data object AuthenticationFailed : AIError {
        override val code = "ai_authentication_failed"
    }

    data object DeviceNotAllowed : AIError {
        override val code = "ai_device_not_allowed"
    }

    data object ModelUnavailable : AIError {
        override val code = "ai_model_unavailable"
    }

    /**
     * Null means no delay was given. The value is stored as given with no range check, so zero or
     * a negative count passes through unchanged.
     */
    data class RateLimited(val retryAfterSeconds: Int? = null) : AIError {
        override val code = "ai_rate_limited"
    }

    data object NetworkUnavailable : AIError {
        override val code = "ai_network_unavailable"
    }

    data object Timeout : AIError {
        override val code = "ai_timeout"
    }

    data object InvalidResponse : AIError {
        override val code = "ai_invalid_response"
    }

    /** The provider rejected the request; [httpStatus] is the status it answered with. */
    data class ProviderRejectedRequest(val httpStatus: Int) : AIError {
        override val code = "ai_provider_rejected_request"
    }

    data object StreamInterrupted : AIError {
        override val code = "ai_stream_interrupted"
    }

    /**
     * A provider failure that matched no known mapping. Distinct from [InvalidResponse];
     * carries the raw HTTP status when one was available.
     */
    data class UnknownProviderFailure(val httpStatus: Int?) : AIError {
        override val code = "ai_unknown_provider_failure"
    }

    data object TeamPolicyDisabled : AIError {
        override val code = "ai_team_policy_disabled"
    }

    data object TeamRedactionUnavailable : AIError {
        override val code = "ai_team_redaction_unavailable"
    }

    data object TeamPolicyStale : AIError {
        override val code = "ai_team_policy_stale"
    }

    data object TeamResidualCheckFailed : AIError {
        override val code = "ai_team_residual_check_failed"
    }

    data object TeamGatewayUnavailable : AIError {
        override val code = "ai_team_gateway_unavailable"
    }

    /** Redaction cannot process the language of the current content. */
    data object RedactionUnsupportedLanguage : AIError {
        override val code = "ai_redaction_unsupported_language"
    }

    /** The PII-redaction model is unavailable. */
    data object RedactionModelUnavailable : AIError {
        override val code = "ai_redaction_model_unavailable"
    }

    /**
     * Every RouteDenial reason maps to this single code, so telling denials apart needs the reason
     * field rather than the code.
     */
    data class PersonalRouteNotEligible(val reason: RouteDenial) : AIError {
        override val code = "ai_personal_route_not_eligible"
    }

    /** No usable hosted entitlement. */
    data object NotEntitled : AIError {
        override val code = "ai_not_entitled"
    }

    /** Run limit reached; [resetsAt] is when it resets, if known. */
    data class RunLimitReached(val resetsAt: Instant?) : AIError {
        override val code = "ai_run_limit_reached"
    }

    /** Per-day trial limit reached; [resetsAt] is when it resets, if known. */
    data class TrialDayLimit(val resetsAt: Instant?) : AIError {
        override val code = "ai_trial_day_limit"
    }

    /** No trial is available. */
    data object TrialUnavailable : AIError {
        override val code = "ai_trial_unavailable"
    }

    /** A second concurrent run was started. */
    data object RunConcurrent : AIError {
        override val code = "ai_run_concurrent"
    }

    /** Quota exhausted; [resetsAt] is when it resets, if known. */
    data class QuotaExhausted(val resetsAt: Instant?) : AIError {
        override val code = "ai_quota_exhausted"
    }

    /** Team member cap exhausted; [resetsAt] is when it resets, if known. */
    data class MemberCapExhausted(val resetsAt: Instant?) : AIError {
        override val code = "ai_member_cap_exhausted"
    }

    /** The request is too large. */
    data object RequestTooLarge : AIError {
        override val code = "ai_request_too_large"
    }

    /** The endpoint does not support the tool protocol. */
    data object ToolProtocolUnsupported : AIError {
        override val code = "ai_tool_protocol_unsupported"
    }

    /** The provider model cannot use tools. Distinct from [ToolProtocolUnsupported]. */
    data object ModelToolUseUnsupported : AIError {
        override val code = "ai_model_tool_use_unsupported"
    }

    /** The tool payload is too large. */
    data object ToolPayloadTooLarge : AIError {
        override val code = "ai_tool_payload_too_large"
    }

    /** The provider rejected the declared tool schema. */
    data object ToolSchemaRejected : AIError {
        override val code = "ai_tool_schema_rejected"
    }

    /** The request duplicates an earlier one; [originalRequestId] identifies it, if known. */
    data class RequestDuplicate(val originalRequestId: String?) : AIError {
        override val code = "ai_request_duplicate"
    }

    data object UsageOverrun : AIError {
        override val code = "ai_usage_overrun"
    }

    /** The response contained a malformed tool call. Distinct from [InvalidResponse]. */
    data object MalformedToolCall : AIError {
        override val code = "ai_malformed_tool_call"
    }

    /** The local model is not ready. */
    data object LocalModelNotReady : AIError {
        override val code = "ai_local_model_not_ready"
    }

    /** The local generation engine failed. */
    data object LocalEngineFailed : AIError {
        override val code = "ai_local_engine_failed"
    }

    /** The prompt is too large. Distinct from [InvalidResponse]. */
    data object PromptTooLarge : AIError {
        override val code = "ai_prompt_too_large"
    }
}
