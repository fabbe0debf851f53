/*
 * Turns one turn's inputs into a model request with two fixed system segments, followed by
 * per-turn messages, plus size diagnostics for that request. The instruction and the runtime block
 * with the JSON request envelope become the system segments. Prior chat is trimmed newest-first to
 * message and byte budgets, in one of two modes chosen by config. The current user text, the tool
 * transcript and an optional findings-and-status message follow the history in that order.
 * Findings keep their newest lines within a byte cap. The diagnostics are measured from the same
 * trimmed values that go into the request.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolExposure
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.AgentRequestMetadata
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.PromptSegment
import com.dordatro.desktop.core.ai.agent.ToolDefinition
import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.settings.AgentContextConfig
import kotlinx.serialization.json.Json

/**
 * Pure assembly from explicit authority inputs to one bounded prompt request.
 */
internal class ContextAssembler(
    private val config: AgentContextConfig,
    private val maxActiveFindingsBytes: Int,
    temporalRules: Boolean = false,
    readDatingOnce: Boolean = false,
    lightSteps: Boolean = false,
) {
    /**
     * Built once per assembler from the constructor flags, so every request from this instance
     * carries the same instruction text.
     */
    private val instruction = AgentSystemInstruction.text(temporalRules, readDatingOnce, lightSteps)

    /**
     * Both system segments are marked as cache breakpoints, and everything that varies per turn
     * goes into messages, in this order: history, current user text with any seed block, tool
     * transcript, then one combined findings-and-status user message.
     */
    fun assemble(inputs: ContextInputs): AssembledContext {
        val requestEnvelope = renderRequest(inputs.request)
        val stableSystem = listOf(
            PromptSegment(text = instruction, cacheBreakpoint = true),
            PromptSegment(
                "${inputs.runtimeBlock.text}\n\n$requestEnvelope",
                cacheBreakpoint = true,
            ),
        )
        val boundedHistory = history(inputs)
        val history = boundedHistory.messages
        val findings = boundedFindings(inputs.findingsCompact)
        val currentText = buildString {
            append(inputs.request.message)
            inputs.seedBlock?.let { append("\n\n").append(it.text) }
        }
        val volatileTail = buildList {
            addAll(history.map(::toAgentMessage))
            add(AgentMessage.User(currentText))
            // The tool transcript follows the current request.
            addAll(inputs.transcript)
            // The trailing user message is added only when findings or progress exist; with both
            // it holds the findings block, a blank line, then the status line.
            buildList {
                findings.text?.let { add("$FINDINGS_HEADER\n$it") }
                inputs.progress?.let { add(statusLine(inputs.turnOrdinal, it)) }
            }.takeIf(List<String>::isNotEmpty)?.let { add(AgentMessage.User(it.joinToString("\n\n"))) }
        }
        val tools = inputs.tools.map { it.toDefinition(inputs.binding) }
        val modelRequest = AgentModelRequest(
            system = stableSystem,
            messages = volatileTail,
            tools = tools,
            toolChoice = inputs.toolChoice,
            maxOutputTokens = inputs.maxOutputTokens,
            binding = inputs.binding,
            idempotencyKey = inputs.idempotencyKey,
            metadata = AgentRequestMetadata(
                turnOrdinal = inputs.turnOrdinal,
                messageCount = volatileTail.size,
                toolCount = tools.size,
            ),
            parallelToolCalls = inputs.binding.capabilities.parallelToolCalls,
            egress = inputs.egress,
            knownToolNames = inputs.knownToolNames,
            protocolWords = inputs.protocolWords,
        )

        // historyDropped counts every input message not sent, both those removed as carried
        // fragments and those cut by the budgets.
        val diagnostics = ContextDiagnostics(
            systemBytes = instruction.utf8Size(),
            runtimeBytes = inputs.runtimeBlock.bytes,
            requestBytes = requestEnvelope.utf8Size(),
            schemaBytes = inputs.tools.sumOf { ToolExposure.schemaBytes(it) },
            historyMessages = history.size,
            historyBytes = history.sumOf { it.content.utf8Size() },
            historyDropped = inputs.history.size - history.size,
            seedBytes = inputs.seedBlock?.bytes ?: 0,
            transcriptBytes = inputs.transcript.sumOf { it.utf8Size() },
            findingsBytes = findings.text?.utf8Size() ?: 0,
            findingsTruncated = findings.truncated,
            runtimeTruncated = inputs.runtimeBlock.truncated,
            runtimeOverCap = inputs.runtimeBlock.overCap,
            historyExcerpted = boundedHistory.excerpted,
            latestAnswerWhole = boundedHistory.latestAnswerWhole,
        )
        return AssembledContext(modelRequest, diagnostics)
    }

    /**
     * The engine's per-turn status line: passage counts, the nothing-new note, and the
     * search-bound note one turn before the search bound. Engine-written turn accounting,
     * never evidence.
     */
    private fun statusLine(turn: Int, progress: TurnProgress): String = buildString {
        // Example: turn 3 with 5 passages held and 0 new ones renders the counts and then
        // STATUS_NOTHING_NEW, which is skipped when no passages are held yet.
        append(STATUS_HEADER).append(" turn ").append(turn)
        append("; passages you hold: ").append(progress.passagesShown)
        append("; new passages from your last tool calls: ").append(progress.newPassagesLastBatch).append('.')
        if (progress.newPassagesLastBatch == 0 && progress.passagesShown > 0) {
            append(' ').append(STATUS_NOTHING_NEW)
        }
        // With searchTurnsAllowed 4 the note appears only when searchTurnsInARow is exactly 3; a
        // bound of null or 1 never adds it.
        progress.searchTurnsAllowed
            ?.takeIf { it > 1 && progress.searchTurnsInARow == it - 1 }
            ?.let { append(' ').append(searchBoundNote(progress.searchTurnsInARow)) }
    }

    /**
     * Prefixes the serialized request with REQUEST_HEADER so the model can tell the authoritative
     * request apart from the runtime text before it.
     */
    private fun renderRequest(request: ResolvedCurrentRequest): String =
        "$REQUEST_HEADER\n${REQUEST_JSON.encodeToString(ResolvedCurrentRequest.serializer(), request)}"

    private fun String.utf8Size(): Int = encodeToByteArray().size

    private fun history(inputs: ContextInputs): BoundedHistory =
        if (config.historyExcerpt) {
            excerptedHistory(inputs.history, inputs.request)
        } else {
            boundedHistory(inputs.history, inputs.request)
        }

    private fun boundedHistory(
        history: List<ChatMessage>,
        request: ResolvedCurrentRequest,
    ): BoundedHistory {
        // Carried fragments are matched by exact body text here, so any history message whose
        // content equals a fragment is dropped, even if it is a different message.
        val carriedBodies = request.priorFragments.map { it.text }.toSet()
        val retained = history
            .filterNot { it.content in carriedBodies }
            .asReversed()
        val kept = mutableListOf<ChatMessage>()
        var bytes = 0
        for (message in retained) {
            val size = message.content.utf8Size()
            // The walk stops at the first message that breaches a limit, so an older small message
            // behind a large one is never kept; the result is turned back into oldest-first order.
            if (kept.size == config.historyMessages || bytes + size > config.historyBytes) break
            kept += message
            bytes += size
        }
        return BoundedHistory(messages = kept.asReversed())
    }

    private fun excerptedHistory(
        history: List<ChatMessage>,
        request: ResolvedCurrentRequest,
    ): BoundedHistory {
        // In this mode carried fragments are matched by message id instead of by text.
        val carriedBodies = request.priorFragments.mapNotNull { it.messageId }.toSet()
        val latestAnswer = history.lastOrNull { it.role == ChatRole.ASSISTANT }
        val kept = mutableListOf<ChatMessage>()
        var excerpted = 0
        var latestAnswerWhole: Boolean? = null
        var totalBudget = config.historyBytes
        for (message in history.filterNot { it.id in carriedBodies }.asReversed()) {
            if (kept.size == config.historyMessages) break
            val isLatestAssistant = message === latestAnswer
            // The latest assistant answer is fitted to its own latestAnswerBytes cap and is not
            // charged to totalBudget; every other message shrinks the shared budget by its kept
            // size.
            val maxBytes = if (isLatestAssistant) {
                config.latestAnswerBytes
            } else {
                totalBudget
            }
            // A message that cannot fit even at the minimum excerpt length ends the walk, so no
            // older message is considered after it.
            val excerpt = fitBytes(message.content, maxBytes) ?: break
            kept += message.copy(content = excerpt.text)
            if (!excerpt.isWhole) excerpted++
            if (isLatestAssistant) latestAnswerWhole = excerpt.isWhole
            else totalBudget -= excerpt.text.utf8Size()
        }
        return BoundedHistory(kept.asReversed(), excerpted, latestAnswerWhole)
    }

    /**
     * Text that fits is kept whole, which means zero trimmed; longer text falls back to a search
     * for the longest excerpt that fits.
     */
    private fun fitBytes(text: String, maxBytes: Int): TextExcerpt.Excerpt? =
        if (text.utf8Size() <= maxBytes) {
            TextExcerpt.Excerpt(text, 0)
        } else {
            largestExcerpt(text, maxBytes)
        }

    /**
     * Binary search on the excerpt length in code points, from historyExcerptMinChars up to one
     * less than the full length; if even the minimum length overflows, the result is null.
     */
    private fun largestExcerpt(text: String, maxBytes: Int): TextExcerpt.Excerpt? {
        var lowChars = config.historyExcerptMinChars
        var best = largestExcerptFits(text, maxBytes, lowChars) ?: return null
        var highChars = TextExcerpt.codePoints(text) - 1
        while (lowChars < highChars) {
            // Rounds up so that setting lowChars = midChars always moves forward. Example: low
            // 100, high 101 gives mid 101, not 100, so the loop cannot spin.
            val midChars = (lowChars + highChars + 1) / 2
            val candidate = largestExcerptFits(text, maxBytes, midChars)
            if (candidate != null) {
                lowChars = midChars
                best = candidate
            } else {
                highChars = midChars - 1
            }
        }
        return best
    }

    /**
     * Accepts an excerpt only when TextExcerpt yields one for this length and its UTF-8 size is
     * within maxBytes; the search assumes that longer excerpts never get smaller in bytes.
     */
    private fun largestExcerptFits(
        text: String,
        maxBytes: Int,
        chars: Int,
    ): TextExcerpt.Excerpt? =
        TextExcerpt.toFit(text, chars)
            ?.takeIf { it.text.utf8Size() <= maxBytes }

    /**
     * Keeps the newest non-blank lines, charging each its size plus one newline byte. Example: cap
     * 10 and lines aaaa, bbb, cc keeps cc (3) and bbb (4), then stops at aaaa (5 > 3), giving
     * truncated = true.
     */
    private fun boundedFindings(compact: String?): Findings {
        if (compact.isNullOrBlank()) return Findings(null, false)
        val lines = compact.lines().filter(String::isNotBlank)
        var remaining = maxActiveFindingsBytes
        val kept = mutableListOf<String>()
        for (line in lines.asReversed()) {
            val bytes = line.utf8Size() + 1
            if (bytes > remaining) break
            remaining -= bytes
            kept += line
        }
        val text = kept.asReversed().joinToString("\n").ifEmpty { null }
        return Findings(text, truncated = kept.size < lines.size)
    }

    /**
     * The when has no else branch, so it must cover every ChatRole; a new role must be mapped here
     * before this compiles.
     */
    private fun toAgentMessage(message: ChatMessage): AgentMessage =
        when (message.role) {
            ChatRole.USER -> AgentMessage.User(message.content)
            ChatRole.ASSISTANT -> AgentMessage.Assistant(message.content)
        }

    /**
     * A tool is marked strict only if the binding supports strict finish schemas and the tool is
     * one of STRICT_TOOLS; every other tool is sent non-strict.
     */
    private fun ToolDescriptor.toDefinition(binding: ModelBinding): ToolDefinition =
        ToolDefinition(
            name = id.value,
            description = description,
            parameters = wireParameters(),
            strict = binding.capabilities.strictFinishSchema && id in STRICT_TOOLS,
        )

    /**
     * Used for transcriptBytes, so for assistant turns the tool-call argument bytes are counted
     * together with any text content.
     */
    private fun AgentMessage.utf8Size(): Int = when (this) {
        is AgentMessage.User -> content.utf8Size()
        is AgentMessage.Assistant -> (content?.utf8Size() ?: 0) + toolCalls.sumOf { it.arguments.utf8Size() }
        is AgentMessage.ToolResult -> content.utf8Size()
    }

    private class Findings(val text: String?, val truncated: Boolean)
    /**
     * excerpted and latestAnswerWhole stay null in the plain bounded mode, and latestAnswerWhole
     * also stays null when no latest answer is kept.
     */
    private class BoundedHistory(
        val messages: List<ChatMessage>,
        val excerpted: Int? = null,
        val latestAnswerWhole: Boolean? = null,
    )

    companion object {
        const val FINDINGS_HEADER =
            "Working findings (model-proposed, linked to authority ids; not evidence):"
        const val STATUS_HEADER = "Run status (engine-written, not evidence):"
        const val STATUS_NOTHING_NEW =
            "Nothing new arrived. Finish with the passages you hold unless a specific gap remains; name the gap if you finish PARTIAL."

        /**
         * Tells the model it has one search turn left before it must finish.
         */
        fun searchBoundNote(turns: Int): String =
            "You have searched $turns turns in a row. One more search turn is allowed; the turn after it is the finish. If a passage you hold needs more context, read its source instead of searching again."
        val STRICT_TOOLS = setOf(
            ControlTools.FINISH_ANSWER,
            ControlTools.SUBMIT_VERIFICATION,
            ControlTools.MAP_SUPPORTS,
        )
        /**
         * encodeDefaults writes fields that still hold their default values, so the request
         * envelope lists every field on each turn.
         */
        private val REQUEST_JSON = Json { encodeDefaults = true }
        const val REQUEST_HEADER =
            "Current request (authoritative for this turn):"
    }
}
