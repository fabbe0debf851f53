package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.DordatroAi
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.Local
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.OwnKey
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.Reason.NOT_SIGNED_IN
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.Unavailable
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.refusal
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.pii.EgressPolicy
import com.dordatro.desktop.core.pii.PiiDetectorStats
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Workspace route decider for agent turns. It resolves the workspace's AI configuration, refuses
 * when the route pinned on the request no longer equals the configuration right now, and applies
 * the egress redaction policy before a request is handed to the chosen provider.
 */
class RouteAwareAgentModelProvider(
    private val workspaceId: WorkspaceId,
    private val resolver: WorkspaceAiConfigurationResolver,
    private val ownKey: AgentModelProvider,
    private val dordatroAi: suspend () -> AgentModelProvider?,
    private val logger: Logger,
    private val egressPolicy: EgressPolicy? = null,
    private val redaction: AgentRedactionService? = null,
    private val detectorStats: () -> PiiDetectorStats? = { null },
) : AgentModelProvider {

    // The flow is cold, so the configuration is resolved again each time it is collected. A turn
    // always ends with the provider's events or exactly one Failed event.
    override fun stream(request: AgentModelRequest): Flow<AgentModelEvent> = flow {
        val laps = request.timings?.laps()
        val configuration = resolver.resolve(workspaceId)
        if (configuration is Unavailable && configuration.reason == NOT_SIGNED_IN) {
            // Not signed in is reported before any route mismatch.
            logger.warn("ai_route_unavailable", "reason" to configuration.reason.name)
            emit(AgentModelEvent.Failed(configuration.refusal()))
            return@flow
        }
        // The pinned route is never null, because its name is read without a safe call. A null
        // current route therefore always counts as changed. The Unavailable branch below is
        // reached only if its route equals the pinned one.
        if (configuration.route != request.binding.route) {
            logger.warn(
                "agent_route_changed",
                "pinned" to request.binding.route.name,
                "now" to configuration.route?.name,
            )
            emit(AgentModelEvent.Failed(AIError.ProviderNotConfigured))
            return@flow
        }
        when (configuration) {
            is OwnKey -> {
                // The route lap is marked before redaction, so redaction time is kept out of it
                // and goes under the residual step.
                laps?.mark(STEP_ROUTE)
                // A null result means the refusal was already emitted, so the provider is never
                // called with text that still needed redaction.
                val ready = protect(this, request) ?: return@flow
                emitAll(ownKey.stream(ready))
            }
            is DordatroAi -> {
                // The provider lookup runs before the lap mark, so its time counts toward the
                // route step.
                val chat = dordatroAi()
                laps?.mark(STEP_ROUTE)
                when (chat) {
                    null -> {
                        logger.warn("ai_route_unavailable", "reason" to "SERVER_NOT_CONFIGURED")
                        emit(AgentModelEvent.Failed(AIError.ProviderNotConfigured))
                    }
                    else -> {
                        val ready = protect(this, request) ?: return@flow
                        emitAll(chat.stream(ready))
                    }
                }
            }
            is Unavailable -> {
                logger.warn("ai_route_unavailable", "reason" to configuration.reason.name)
                emit(AgentModelEvent.Failed(configuration.refusal()))
            }
            is Local -> {
                // There is no local agent provider to hand the work to, so the turn fails
                // rather than sending the text anywhere else.
                logger.warn("ai_route_unavailable", "reason" to "LOCAL_NOT_AGENT_ELIGIBLE")
                emit(AgentModelEvent.Failed(AIError.ProviderNotConfigured))
            }
        }
    }

    // No pinned-route check is made here. The lookup is only invoked when the current
    // configuration is DordatroAi.
    suspend override fun prepareRun(runKey: String): PreparedRun? {
        // Only the Dordatro AI route prepares runs; other routes and a missing provider decline.
        val prepared = (resolver.resolve(workspaceId) as? DordatroAi)?.let { dordatroAi() }
            ?: return null
        return prepared.prepareRun(runKey)
    }

    /**
     * Egress protection. Returns the request to send — redacted when the egress policy requires
     * it — or `null` after emitting the refusal.
     */
    private suspend fun protect(
        collector: FlowCollector<AgentModelEvent>,
        request: AgentModelRequest,
    ): AgentModelRequest? {
        // A missing policy means no redaction is needed.
        val required = egressPolicy?.redactionRequired() == true
        if (!required) return request
        val service = redaction
        // If the policy requires redaction but no service exists, the turn is refused rather than
        // sent unredacted.
        if (service == null) {
            logger.warn("ai_personal_redaction_unavailable")
            collector.emit(AgentModelEvent.Failed(AIError.TeamRedactionUnavailable))
            return null
        }
        return try {
            timedRedaction(service, request)
        } catch (c: CancellationException) {
            // Preserve structured cancellation.
            throw c
        } catch (e: Exception) {
            // Category only — the exception's class name, no text rides along.
            logger.warn("ai_personal_redaction_unavailable", "cause" to e::class.simpleName)
            collector.emit(AgentModelEvent.Failed(AIError.TeamRedactionUnavailable))
            null
        }
    }

    /**
     * Runs the redaction and, when the request carries timings, records its duration, payload
     * size and detector cost under the residual step.
     */
    private suspend fun timedRedaction(
        service: AgentRedactionService,
        request: AgentModelRequest,
    ): AgentModelRequest {
        // Without timings the redaction runs untimed, and its exceptions reach the handlers in
        // protect.
        val laps = request.timings ?: return service.redact(request).request
        // Payload size is taken before redaction; the step is recorded on success and failure alike.
        val bytes = textBytes(request)
        val before = detectorStats()
        val started = laps.now()
        try {
            return service.redact(request).request
        } finally {
            laps.add(STEP_RESIDUAL, laps.now() - started, bytes)
            val after = detectorStats()
            // The default supplier returns null, so without stats only the duration and size are
            // recorded.
            if (before != null && after != null) {
                val delta = after.minus(before)
                laps.detail("residualModelNanos", delta.modelNanos)
                laps.detail("residualModelCalls", delta.modelCalls)
                laps.detail("residualScans", delta.texts)
                laps.detail("residualWindowsReused", delta.windowsReused)
            }
        }
    }

    /**
     * UTF-8 size of the request text: system blocks, message contents, tool-call arguments and
     * tool descriptions.
     */
    private fun textBytes(request: AgentModelRequest): Long {
        // The count is a Long, so a large request cannot overflow it.
        var bytes = 0L
        for (block in request.system) bytes += utf8BytesOf(block.text)
        for (message in request.messages) {
            bytes += when (message) {
                is AgentMessage.User -> utf8BytesOf(message.content)
                is AgentMessage.Assistant -> (message.content?.let { utf8BytesOf(it) } ?: 0L) +
                    message.toolCalls.sumOf { utf8BytesOf(it.arguments) }
                is AgentMessage.ToolResult -> utf8BytesOf(message.content)
            }
        }
        for (tool in request.tools) bytes += utf8BytesOf(tool.description)
        return bytes
    }

    /**
     * Allocation-free UTF-8 byte length. A high surrogate followed by another char counts 4 bytes
     * for the pair; any other surrogate counts 3.
     */
    private fun utf8BytesOf(text: String): Long {
        // For example, "a€😀" counts 1 + 3 + 4 = 8 bytes. The emoji is two chars counted once as a
        // pair.
        var bytes = 0L
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            bytes += when {
                ch.code < ONE_BYTE_LIMIT -> 1
                ch.code < TWO_BYTE_LIMIT -> 2
                // The extra increment skips the following char, whether or not it is a low
                // surrogate. A high surrogate as the last char falls through to 3.
                ch.isHighSurrogate() && i + 1 < text.length -> { i++; 4 } // a full astral pair
                else -> 3                              // BMP, or a lone surrogate
            }
            i++
        }
        return bytes
    }

    companion object {
        // UTF-8 encoded-length thresholds.
        private const val ONE_BYTE_LIMIT = 0x80  // < 0x80 encodes in 1 byte; ≥ 0x80 in 2+.
        private const val TWO_BYTE_LIMIT = 0x800 // < 0x800 encodes in 2 bytes; a BMP char is then 3.

        /**
         * These step names are the keys the laps are recorded under.
         */
        const val STEP_ROUTE = "route"
        const val STEP_RESIDUAL = "residual"
    }
}
