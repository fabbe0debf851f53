package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.ChatCompletionRequestDto
import com.dordatro.desktop.core.ai.DordatroRequestDto
import com.dordatro.desktop.core.ai.StreamOptionsDto
import com.dordatro.desktop.core.ai.team.RedactionMetadata
import com.dordatro.desktop.core.ai.team.RedactionService
import com.dordatro.desktop.core.ai.team.TeamAiGatewayEndpoint
import com.dordatro.desktop.core.ai.team.TeamAiPolicyGate
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.ai.toWireMessages
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException

/**
 * The Team-mode request preparer.
 *
 * Each call admits the request through the [TeamAiPolicyGate] and builds the outbound
 * request by the policy's mode; the policy version travels in the `dordatro` extension:
 *
 * - **ALLOWED** — the request goes through unmodified.
 * - **REDACTION_REQUIRED** — the [RedactionService] rewrites the request and its
 *   [RedactionMetadata] rides along as the `redaction` wire extension. No redactor
 *   available, or a redaction failure, surfaces as
 *   [DordatroAiRefusal]`(`[AIError.TeamRedactionUnavailable]`)`. Raw content is never sent.
 *
 * @property redactionService The redactor, or null — null means `REDACTION_REQUIRED`
 *   fails closed (never send raw).
 * @property logger Vocabulary-only warnings — never request or response content.
 */
class TeamDordatroPreparer(
    /** The Team control session. */
    controlSession: TeamControlSession,
    /** The Team session binding. */
    binding: TeamSessionBinding,
    /** The endpoint the policy is bound to. */
    policyEndpoint: TeamAiGatewayEndpoint,
    private val redactionService: RedactionService?,
    private val logger: Logger,
) : DordatroAiRequestPreparer {

    /**
     * Redaction availability is fixed at construction from whether a redactor was supplied; the
     * gate cannot learn of one later.
     */
    private val gate = TeamAiPolicyGate(
        controlSession = controlSession,
        binding = binding,
        policyEndpoint = policyEndpoint,
        redactionAvailable = redactionService != null,
    )

    override suspend fun prepare(request: AIRequest): ChatCompletionRequestDto {
        // Admission runs before any redaction or DTO building, so a rejecting gate stops the
        // request before any redactor sees it.
        val policy = gate.admit()
        // Metadata stays null only for ALLOWED, so the redaction extension is omitted exactly when
        // nothing was rewritten.
        val (outbound, redactionMetadata) = when (policy.mode) {
            TeamAiPolicyMode.ALLOWED -> request to null
            TeamAiPolicyMode.REDACTION_REQUIRED -> redactOrRefuse(request)
            // Unreachable — belt-and-braces for `when`.
            TeamAiPolicyMode.DISABLED -> error("unreachable")
        }
        // Every mode streams with usage reporting and the same 4096-token completion cap.
        return ChatCompletionRequestDto(
            messages = outbound.toWireMessages(),
            stream = true,
            streamOptions = StreamOptionsDto(includeUsage = true),
            maxCompletionTokens = 4096,
            dordatro = DordatroRequestDto(
                policyVersion = policy.policyVersion,
                redaction = redactionMetadata?.toWire(),
            ),
        )
    }

    override fun invalidatePolicy(): Boolean = gate.invalidate()

    /**
     * Applies the redactor for a `REDACTION_REQUIRED` policy, returning the redacted request
     * plus its metadata. Without a redactor — or on any redaction failure other than
     * cancellation — the request is refused rather than sent.
     */
    private suspend fun redactOrRefuse(request: AIRequest): Pair<AIRequest, RedactionMetadata> {
        // refuseRedaction returns Nothing, so a missing redactor always throws here and never
        // falls through.
        val redactor = redactionService ?: refuseRedaction(reason = "no_redactor")
        // runCatching also traps CancellationException, so it is rethrown below; otherwise a
        // cancelled coroutine would be reported as a redaction refusal and logged as
        // redactor_failed.
        val redacted = runCatching { redactor.redact(request) }
            .getOrElse { failure ->
                if (failure is CancellationException) throw failure
                refuseRedaction(reason = "redactor_failed", cause = failure)
            }
        return redacted.request to redacted.metadata
    }

    /** Warns (vocabulary only — class names, never content) and surfaces the AIError. */
    private fun refuseRedaction(reason: String, cause: Throwable? = null): Nothing {
        // Only the exception's class name is logged, not its message, which could echo request
        // content.
        logger.warn(
            "team_ai_redaction_unavailable",
            "reason" to reason,
            "cause" to cause?.let { it::class.simpleName },
        )
        throw DordatroAiRefusal(AIError.TeamRedactionUnavailable)
    }
}
