package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.ChatCompletionRequestDto
import com.dordatro.desktop.core.ai.DordatroRequestDto
import com.dordatro.desktop.core.ai.dordatro.DordatroAiRefusal
import com.dordatro.desktop.core.ai.dordatro.toWire
import com.dordatro.desktop.core.ai.team.RedactionMetadata
import com.dordatro.desktop.core.ai.team.TeamAiPolicyGate
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException

/**
 * The Team-workspace boundary for the agent model relay.
 *
 * Per agent turn it (1) ADMITS through [TeamAiPolicyGate] (carrying the policy version), then (2) for a `redaction_required` workspace routes the
 * request through [AgentRedactionService], sending ONLY the redacted request and its `redaction_metadata`. For an `allowed` workspace it forwards
 * the request verbatim. It NEVER forwards an unredacted redaction-required body: an absent or failing redactor fails CLOSED through
 * [DordatroAiRefusal] with `team_redaction_unavailable`.
 */
class TeamAgentPreparer(
    private val gate: TeamAiPolicyGate,
    private val redaction: AgentRedactionService?, // null ⇒ redaction_required cannot proceed (fail CLOSED).
    private val logger: Logger,
) : AgentRequestPreparer {
    override suspend fun prepare(request: AgentModelRequest): ChatCompletionRequestDto {
        // Admission runs before any redaction, so the policy version sent in DordatroRequestDto is
        // the one this turn was admitted under.
        val admitted = gate.admit()
        val (outbound, metadata) = when (admitted.mode) {
            TeamAiPolicyMode.DISABLED -> error("unreachable") // gate already refused
            TeamAiPolicyMode.ALLOWED -> request to null // workspace text may be forwarded verbatim.
            TeamAiPolicyMode.REDACTION_REQUIRED -> redactOrRefuse(request)
        }
        // Model and max tokens are read from the original request, not the redacted one. For
        // ALLOWED the metadata is null, so only the policy version goes on the wire.
        return outbound.toWireBody(
            request.relayModel(),
            request.relayMaxTokens(),
            DordatroRequestDto(admitted.policyVersion, metadata?.toWire()),
        )
    }

    /** Drops the gate's cached policy. */
    override fun invalidatePolicy(): Boolean = gate.invalidate()

    /**
     * Run [redaction] and return the redacted request and its metadata. A missing redactor or a redactor THROW each
     * FAIL CLOSED through [DordatroAiRefusal] with `team_redaction_unavailable` — NEVER forwarding raw workspace text.
     */
    private suspend fun redactOrRefuse(request: AgentModelRequest): Pair<AgentModelRequest, RedactionMetadata?> {
        // A null redactor refuses before anything is sent.
        val service = redaction ?: refuseRedaction("no_redactor")
        val redacted = try {
            service.redact(request)
        } catch (error: Throwable) {
            // Rethrown so coroutine cancellation propagates as cancellation instead of being
            // turned into a redaction refusal.
            if (error is CancellationException) throw error
            // Any redactor failure is treated as redaction-unavailable; the raw body is never forwarded.
            refuseRedaction("redactor_failed", error)
        }
        return redacted.request to redacted.metadata
    }

    /**
     * Returns Nothing, so it can stand as the value of an elvis or catch branch. Only the
     * exception's class name is logged, never its message, which could carry request text.
     */
    private fun refuseRedaction(reason: String, cause: Throwable? = null): Nothing {
        // Reason + type-name ONLY at the log site (no workspace text).
        logger.warn("team_ai_redaction_unavailable", "reason" to reason, "cause" to cause?.let { it::class.simpleName })
        throw DordatroAiRefusal(AIError.TeamRedactionUnavailable)
    }
}
