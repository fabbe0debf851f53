package com.dordatro.desktop.core.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.EngineRefusalDetail
import com.dordatro.desktop.core.ai.agent.ToolCall

@StabilityInferred(parameters = 0)
internal class ReActLoop(
    private val deps: LoopDependencies,
) {
    private val transcript = ArrayList<AgentMessage>()
    private val queued = ArrayDeque<TurnKind>()
    private var nudged = false
    private var newPassagesLastBatch: Int? = null

    companion object


    private suspend fun stream(request: AgentModelRequest): AgentModelEvent.Completed {
        var current = request
        var retried = false
        while (true) {
            var started = false
            var partialToolCall = false
            var terminal: AgentModelEvent? = null
            deps.provider.stream(current).collect { event ->
                when (event) {
                    is AgentModelEvent.Started -> started = true
                    is AgentModelEvent.ReplayFenceCrossed -> started = true
                    is AgentModelEvent.TextAppended -> started = true
                    is AgentModelEvent.ToolCallChunk -> {
                        started = true
                        partialToolCall = true
                    }
                    is AgentModelEvent.ToolCallReady -> started = true
                    is AgentModelEvent.Completed, is AgentModelEvent.Failed -> terminal = event
                }
            }
            // A stream that ends with no Completed or Failed event is treated as
            // StreamInterrupted.
            when (val end = terminal) {
                is AgentModelEvent.Completed -> return end
                else -> {
                    val failure = when (end) {
                        is AgentModelEvent.Failed -> end.error
                        else -> AIError.StreamInterrupted
                    }
                    // A null delay means this failure must not be replayed; the run then fails
                    // through providerFailed.
                    val delay = replayDelay(failure, current, started, partialToolCall)
                    // Each request is retried at most once, and only when the wait fits in what is
                    // left of the run budget.
                    val safeRetry = !retried && delay != null &&
                        delay < deps.budget.remainingMillis()
                    if (safeRetry) {
                        retried = true
                        if (needsFreshKey(failure, started)) {
                            // The first attempt may already have acted under the
                            // old key, so the retry carries a new one.
                            current = current.copy(
                                idempotencyKey = deps.idempotencyKeys(),
                            )
                        }
                        // The non-null assertion holds because safeRetry already required a delay.
                        deps.sleep(delay!!)
                    } else {
                        deps.hooks.providerFailed(failure)
                        throw providerException(failure)
                    }
                }
            }
        }
    }

    /** A retry needs a fresh idempotency key once the stream has started, or
     * when the provider answered with an HTTP status. */
    private fun needsFreshKey(failure: AIError, started: Boolean): Boolean =
        started || (
            failure is AIError.UnknownProviderFailure &&
                (failure as AIError.UnknownProviderFailure).httpStatus != null
        )

    /** Backoff for a retry, or null when the request must not be repeated.
     * Partial tool calls are never replayed. */
    private fun replayDelay(
        failure: AIError,
        request: AgentModelRequest,
        started: Boolean,
        partialToolCall: Boolean,
    ): Long? {
        // Tool-call chunks may already have been consumed, so this check comes before any
        // per-error rule.
        if (partialToolCall) return null
        val safe = when (request.binding.route) {
            AiRoute.DORDATRO_AI -> true
            else -> false
        }
        return when (failure) {
            is AIError.RateLimited ->
                (failure.retryAfterSeconds?.toLong() ?: 2L) * 1000L
            // Before any event arrives, a network failure is retried on every route; after the
            // stream has started, only on DORDATRO_AI.
            AIError.NetworkUnavailable -> if (started && !safe) null else 500L
            // These outcomes are ambiguous, so they are replayed only on DORDATRO_AI.
            AIError.Timeout, AIError.StreamInterrupted,
            is AIError.UnknownProviderFailure,
            -> if (safe) 500L else null
            else -> null
        }
    }

    private fun providerException(error: AIError): AgentRunException = when (error) {
        is AIError.QuotaExhausted, is AIError.MemberCapExhausted,
        AIError.UsageOverrun,
        -> AgentLimitException(AgentErrorCode.AGENT_QUOTA_EXHAUSTED, RunBound.ACCOUNT_QUOTA, error)
        // The request or its tool payload is too large for the model's input.
        AIError.RequestTooLarge, AIError.ToolPayloadTooLarge ->
            AgentLimitException(AgentErrorCode.AGENT_CONTEXT_LIMIT, RunBound.PER_CALL_INPUT_TOKENS, error)
        // The model or provider cannot take tool definitions or tool messages.
        AIError.ModelToolUseUnsupported, AIError.ToolProtocolUnsupported ->
            AgentRunException(AgentErrorCode.AGENT_MODEL_TOOL_USE_UNSUPPORTED, error = error)
        AIError.MalformedToolCall ->
            AgentRunException(AgentErrorCode.AGENT_MALFORMED_MODEL_RESPONSE, error = error)
        else -> AgentRunException(AgentErrorCode.AGENT_PROVIDER_FAILED, error = error)
    }

    /** A truncated turn is only recoverable when it cut off a finish call outside a finish turn. */
    private suspend fun truncated(kind: TurnKind, completed: AgentModelEvent.Completed) {
        val finishing = ControlTools.FINISH_ANSWER in completed.truncatedCalls
        val recoverable = finishing && !kind.isFinishTurn()
        deps.hooks.outputTruncated(kind, finishing, recoverable)
        if (!recoverable) {
            throw AgentLimitException(AgentErrorCode.AGENT_CONTEXT_LIMIT, RunBound.OUTPUT_TOKENS)
        }
        // A revised finish turn is already queued, so no second finalization is admitted or
        // queued.
        if (kind == TurnKind.EVIDENCE_DECISION && queued.firstOrNull() == TurnKind.REVISED_FINISH) return
        deps.budget.admitFinalization().orThrow()
        finishNext("OUTPUT_TRUNCATED", RunBound.OUTPUT_TOKENS)
    }

    /** A turn without tool calls gets one protocol nudge; a second one fails the run. */
    private fun noCalls(kind: TurnKind) {
        if (nudged) {
            throw AgentRunException(AgentErrorCode.AGENT_MALFORMED_MODEL_RESPONSE)
        }
        // The flag is never cleared in this class, so only one nudge is ever given per loop.
        nudged = true
        val nudge = when {
            // The nudge names the tool the turn kind expects, so the model is pointed at the one
            // call that moves it on.
            kind == TurnKind.MAP_SUPPORTS -> "Protocol: call agent.map_supports now."
            kind.isFinishTurn() -> "Protocol: call agent.finish_answer now."
            else -> "Protocol: call one or more tools, or call agent.finish_answer. Plain text is not an answer."
        }
        transcript.add(AgentMessage.User(nudge))
    }

    private fun echoable(calls: List<ToolCall>): List<ToolCall> =
        calls.take(limits.maxCallsPerTurn)

    /** Refuses a whole batch: echoes the calls and answers each with the refusal. */
    private suspend fun reject(calls: List<ToolCall>, code: String) {
        deps.hooks.batchRefused(code, calls.size)
        val echoed = echoable(calls)
        // The calls are echoed before their results so that each refusal follows the call it
        // answers; calls beyond maxCallsPerTurn are dropped from the transcript but still counted
        // by the hook.
        transcript.add(AgentMessage.Assistant(null, echoed))
        echoed.forEach {
            transcript.add(AgentMessage.ToolResult(it.id, refusal(it.name, code, null), true))
        }
        // A refused batch adds no passages.
        newPassagesLastBatch = 0
        // FINISH_REQUIRED skips evidence settlement and queues a finish turn instead.
        if (code != "FINISH_REQUIRED") {
            settleEvidence(false)
        }
        if (code == "FINISH_REQUIRED") {
            finishNext("FINISH_REQUIRED")
        }
    }

    private fun reportRefused(batch: TurnBatch.Execute) {
        for (refused in batch.plans.filterIsInstance<CallPlan.Refused>()) {
            // Only names that parse and are known to the snapshot are reported as tools.
            val tool = runCatching { ToolId(refused.call.name) }.getOrNull()
                ?.takeIf { deps.snapshot.entry(it) != null }
            deps.hooks.callRefused(tool, refused.code, EngineRefusalDetail.issuesForLog(refused.detail))
        }
    }

}
