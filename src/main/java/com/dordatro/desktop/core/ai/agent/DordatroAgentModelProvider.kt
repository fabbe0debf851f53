package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AgentCompletionsCall
import com.dordatro.desktop.core.ai.ChatCompletionRequestDto
import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials
import com.dordatro.desktop.core.ai.dordatro.DordatroAiRefusal
import com.dordatro.desktop.core.ai.dordatro.DordatroWireInterpreter
import com.dordatro.desktop.core.ai.dordatro.ManagedRunBinder
import com.dordatro.desktop.core.ai.dordatro.deviceTokenRefusal
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.logging.measured
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/** Streams one cloud turn through `POST /v1/ai/chat/completions` as an agent run. */
class DordatroAgentModelProvider(
    private val transport: OpenAiChatCompletionsTransport,
    private val chatCompletionsUrl: String,
    private val credentials: DordatroAiCredentials,
    private val preparer: AgentRequestPreparer,
    private val logger: Logger,
    // Early-run creation is opt-in: callers pass the lookup that allows it; off = lazy create only.
    private val runs: ManagedRunBinder? = null,
    private val earlyRunAllowed: () -> Boolean = { false },
) : AgentModelProvider {
    override fun stream(request: AgentModelRequest): Flow<AgentModelEvent> = flow {
        // Taken once per stream, so a refusal's logged duration covers every attempt so far.
        val startMark = TimeSource.Monotonic.markNow()
        var attempt = 0
        while (true) {
            val call = try {
                buildCall(request, attempt)
            } catch (ce: CancellationException) {
                throw ce
            } catch (refusal: DordatroAiRefusal) {
                refuse(refusal.error, startMark)
                return@flow
            } catch (se: SyncException) {
                refuse(deviceTokenRefusal(se, logger), startMark)
                return@flow
            } catch (ex: Exception) {
                // Any other failure from preparing the body or fetching the bearer becomes
                // AuthenticationFailed. Only the exception's class name is logged.
                logger.warn("dordatro_ai_credentials_unavailable", "cause" to ex::class.simpleName)
                refuse(AIError.AuthenticationFailed, startMark)
                return@flow
            }
            var retry = false
            // Reset per attempt, so a retried call must send its own Started.
            var started = false
            transport.streamAgent(call).collect { event ->
                if (event is AgentModelEvent.Started) started = true
                // A stale-policy failure before the stream started is retried exactly once,
                // after the preparer has dropped the cached policy.
                val staleBeforeFirstByte = !started && event.isStalePolicyFailure()
                // At most two attempts. The retry needs a stale-policy failure seen before
                // Started, on the first attempt, and the preparer confirming it dropped its cached
                // policy.
                if (staleBeforeFirstByte && attempt == 0 &&
                    preparer.invalidatePolicy()
                ) {
                    logger.info("dordatro_ai_policy_refresh")
                    retry = true
                    // The stale failure is not emitted, so the collector only sees the outcome of
                    // the retried call.
                    return@collect
                }
                emit(event)
            }
            // Without a retry the flow ends after forwarding every event of this attempt.
            if (!retry) return@flow
            attempt += 1
        }
    }

    /**
     * Opens the server run ahead of the send when a run binder is present and early runs
     * are allowed; returns null otherwise.
     */
    override suspend fun prepareRun(runKey: String): PreparedRun? {
        val binder = runs ?: return null
        if (!earlyRunAllowed()) return null
        val bearer = credentials.bearer()
        return binder.openEarly(runKey, bearer)
    }

    /** True for a failure caused by a stale team policy. */
    private fun AgentModelEvent.isStalePolicyFailure(): Boolean =
        this is AgentModelEvent.Failed && error == AIError.TeamPolicyStale

    /** Each prepare attempt uses its own idempotency key. */
    private suspend fun buildCall(request: AgentModelRequest, attempt: Int): AgentCompletionsCall {
        val timings = request.timings
        val body: ChatCompletionRequestDto =
            timings.measured(STEP_WIRE_BODY) { preparer.prepare(request) }
        // The bearer is fetched once per attempt and handed to the call by value.
        val bearer: String =
            timings.measured(STEP_BEARER) { credentials.bearer() }
        // Record when this turn's server run was opened early (see [prepareRun]).
        if (request.runKey?.let { key -> runs?.openedEarly(key) } == true) {
            timings?.detail(DETAIL_SERVER_RUN_EARLY, 1)
        }
        val serverRun = timings.measured(STEP_SERVER_RUN) {
            // With no run key, no run header is sent.
            val key = request.runKey ?: return@measured null
            runs?.serverRunFor(key, bearer)
        }
        return AgentCompletionsCall(
            url = chatCompletionsUrl,
            bearer = { bearer },
            body = body,
            errors = DordatroWireInterpreter,
            headers = buildMap {
                // Attempt 0 sends the turn key as is, and later attempts get a suffix, so the
                // retried request is not treated as a duplicate of the refused one.
                put(IDEMPOTENCY_KEY_HEADER, idempotencyKey(request.idempotencyKey, attempt))
                put(AGENT_PROTOCOL_HEADER, request.binding.protocolVersion.toString())
                serverRun?.let { put(RUN_HEADER, it) }
            },
            metadata = request.metadata,
            timings = timings,
        )
    }

    private suspend fun FlowCollector<AgentModelEvent>.refuse(
        error: AIError,
        startMark: TimeSource.Monotonic.ValueTimeMark,
    ) {
        logger.warn(
            "dordatro_ai_request_refused",
            "errorCode" to error.code,
            "durationMs" to startMark.elapsedNow().inWholeMilliseconds,
        )
        emit(AgentModelEvent.Failed(error))
    }

    companion object {
        const val STEP_WIRE_BODY = "wireBody"
        const val STEP_BEARER = "bearer"
        const val STEP_SERVER_RUN = "serverRun"

        /** Detail key set to 1 when the send uses a server run opened early by [prepareRun]. */
        const val DETAIL_SERVER_RUN_EARLY = "serverRunEarly"
        const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"

        /** Carries the protocol version of the request's agent binding. */
        const val AGENT_PROTOCOL_HEADER = "X-Dordatro-Agent-Protocol"

        /** Carries the server run id bound to this turn, when there is one. */
        const val RUN_HEADER = "X-Dordatro-Run"

        /**
         * Trailing slashes are trimmed, so "base/" and "base" both give
         * "base/v1/ai/chat/completions".
         */
        fun chatCompletionsUrl(serverUrl: String): String =
            "${serverUrl.trimEnd('/')}/v1/ai/chat/completions"

        /**
         * For example, turnKey "t1" gives "t1" for attempt 0 and "t1-p1" for attempt 1.
         */
        internal fun idempotencyKey(turnKey: String, attempt: Int): String =
            if (attempt == 0) turnKey else "$turnKey-p$attempt"
    }
}
