package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiAliases
import kotlinx.serialization.json.JsonObject

/**
 * Protects outgoing model requests and restores placeholders in what the model sends back.
 */
internal class AgentEgress(
    private val session: EgressSession,
    private val pseudonymizer: TextPseudonymizer,
    private val fixedInstructions: Set<String>,
) {

    /** Protect a full outgoing request; fixed instruction segments and assistant turns pass through unchanged. */
    private suspend fun protectAll(request: AgentModelRequest, timings: StepTimings? = null): AgentModelRequest {
        // A segment whose text exactly matches a fixed instruction is passed through as-is.
        val system =
            request.system.mapIndexed { i, s ->
                if (s.text in fixedInstructions) s
                else timed(timings, "egressSystem", s.text) { protectSystemSegment(s, i) }
            }
        val messages =
            request.messages.mapIndexed { i, m ->
                when (m) {
                    is AgentMessage.User -> timed(timings, "egressUser", m.content) { protectUserMessage(m, i) }
                    is AgentMessage.Assistant -> m
                    is AgentMessage.ToolResult -> timed(timings, "egressTools", m.content) { protectToolResult(m, i, timings) }
                }
            }
        return request.copy(system = system, messages = messages, session = session)
    }

    /** Runs [block], recording its duration, source size and detector usage under [step] when [timings] is given. */
    private suspend fun <T> timed(timings: StepTimings?, step: String, source: String, block: suspend () -> T): T {
        // Without timings, the detector stats are not read at all.
        if (timings == null) return block()
        val before = pseudonymizer.detectorStats()
        val started = timings.now()
        // The finally block records the step even when block throws, so failed steps still show up
        // in the timings.
        try {
            return block()
        } finally {
            // Size is counted in UTF-8 bytes, not characters, so "é" counts as 2.
            timings.add(step, timings.now() - started, source.encodeToByteArray().size)
            val after = pseudonymizer.detectorStats()
            // Detector stats can be null; usage details are recorded only when both snapshots
            // exist, and only the difference spent inside this step.
            if (before != null && after != null) {
                val used = after - before
                timings.detail("${step}ModelNanos", used.modelNanos)
                timings.detail("${step}ModelCalls", used.modelCalls)
                timings.detail("${step}Scans", used.texts)
                timings.detail("${step}WindowsReused", used.windowsReused)
            }
        }
    }

    /**
     * Restore placeholders in the model's tool arguments back to real values at the given
     * leaves, then re-validate bounds. Returns [arguments] unchanged when nothing was
     * restored; throws [AgentEgressException] if the restored arguments no longer parse.
     */
    fun restoreArguments(
        schema: ToolSchema.Obj,
        arguments: ToolArguments,
        maxBytes: Int,
        leaves: Set<String> = RESTORABLE_KEYS,
    ): ToolArguments {
        val restored = restoreLeaves(arguments.raw, false, leaves) as JsonObject
        if (restored == arguments.raw) return arguments // nothing to restore — no re-parse.
        return try {
            ToolArguments.parse(schema, restored.toString(), maxBytes)
        } catch (_: ToolArgumentException) {
            // Restored real values can break the schema or maxBytes limits that the placeholder
            // form met, so a parse failure here becomes an egress rejection.
            throw AgentEgressException(EgressRejection.RESTORED_OUT_OF_BOUNDS)
        }
    }

    /**
     * Restore placeholders in an assistant turn's prose. The placeholders are checked
     * first, so an invalid one fails before anything is restored.
     */
    fun restoreText(text: String): String {
        // Every placeholder is checked before any replacement, so a bad one never leaves the text
        // half restored.
        checkPlaceholders(text)
        return PiiAliases.PLACEHOLDER.replace(text) { m -> restoreLambda(m) }
    }

    /**
     * Lenient variant of [restoreText]: placeholders are restored without the up-front check.
     */
    fun restoreTextLeniently(text: String): String = PiiAliases.PLACEHOLDER.replace(text) { m -> restoreLenientlyLambda(m) }

    private companion object {
        val RESTORABLE_KEYS: Set<String> = emptySet()
    }

}
