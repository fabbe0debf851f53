package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIEvent
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.ChatCompletionsCall
import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.logging.Logger
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * The Dordatro AI Gateway provider.
 *
 * Sends the request to the gateway's chat-completions endpoint and maps the wire stream to [AIEvent]s. For every attempt it first runs [DordatroAiRequestPreparer.prepare] to build the body and then fetches the bearer token; any failure there is surfaced as a failed event.
 *
 * On a `team_policy_stale` failure before the stream has started it invalidates the cached policy and retries once.
 *
 * Diagnostics log only a coarse `errorCode` and the duration — no prompts, tokens, or outputs. Failures map to the neutral [AIError] taxonomy.
 */
public class DordatroAiProvider(
    private val transport: OpenAiChatCompletionsTransport,
    private val chatCompletionsUrl: String,
    private val credentials: DordatroAiCredentials,
    private val preparer: DordatroAiRequestPreparer,
    private val logger: Logger,
) : AIProvider {
    override fun stream(request: AIRequest): Flow<AIEvent> = flow {
        // Marked once, so the logged duration on a refusal covers every attempt, including the
        // retry.
        val startMark = TimeSource.Monotonic.markNow()
        var attempt = 0
        while (true) {
            // Prepare per attempt so a policy refresh in between is applied to the retry.
            val call = try {
                buildCall(request)
            } catch (cause: CancellationException) {
                // This catch must come before the generic Exception catch, or cancellation would
                // be reported as AuthenticationFailed.
                throw cause // structured cancellation, not a refusal
            } catch (refusal: DordatroAiRefusal) {
                refuse(refusal.error, startMark)
                return@flow
            } catch (denied: SyncException) {
                refuse(deviceTokenRefusal(denied, logger), startMark)
                return@flow
            } catch (unavailable: Exception) {
                // Any other failure counts as unavailable credentials — fail closed, log the class name only.
                logger.warn("dordatro_ai_credentials_unavailable", "cause" to unavailable::class.simpleName)
                refuse(AIError.AuthenticationFailed, startMark)
                return@flow
            }

            var retry = false
            // Reset per attempt; once Started is seen, a later failure always reaches the caller.
            var started = false
            transport.stream(call).collect { event ->
                if (event is AIEvent.Started) started = true
                // A stale-policy failure is held back only before Started, only on the first
                // attempt, and only when the preparer performed an invalidation; otherwise it is
                // emitted like any other event, so at most two attempts run.
                if (!started && isStalePolicyFailure(event) && attempt == 0 && preparer.invalidatePolicy()) {
                    logger.info("dordatro_ai_policy_refresh")
                    retry = true // hold the failure; retry with the refreshed policy
                } else {
                    emit(event)
                }
            }
            // With no held failure, the transport stream has ended and every event was passed on.
            if (!retry) return@flow
            attempt += 1
        }
    }

    private fun isStalePolicyFailure(event: AIEvent): Boolean =
        event is AIEvent.Failed && event.error == AIError.TeamPolicyStale

    private suspend fun buildCall(request: AIRequest): ChatCompletionsCall {
        val body = preparer.prepare(request)
        // The token is fetched only after the body is built, and captured once; the lambda returns
        // that same value for this attempt.
        val bearer = credentials.bearer()
        return ChatCompletionsCall(
            chatCompletionsUrl,
            { bearer },
            body,
            DordatroWireInterpreter,
            false,
            request.metadata,
        )
    }

    private suspend fun kotlinx.coroutines.flow.FlowCollector<AIEvent>.refuse(
        error: AIError,
        startMark: kotlin.time.TimeSource.Monotonic.ValueTimeMark,
    ) {
        // Coarse diagnostics only — no prompts, selections, tokens, or outputs.
        logger.warn(
            "dordatro_ai_request_refused",
            "errorCode" to error.code,
            "durationMs" to startMark.elapsedNow().inWholeMilliseconds,
        )
        emit(AIEvent.Failed(error))
    }

    public companion object {
        /** Maximum number of output tokens. */
        public const val MAX_OUTPUT_TOKENS: Int = 4096

        /** Joins the server URL, without trailing slashes, with the chat-completions route. */
        public fun chatCompletionsUrl(serverUrl: String): String = serverUrl.trimEnd('/') + "/v1/ai/chat/completions"
    }
}
