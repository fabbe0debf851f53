package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.ai.AIMessage
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.AgentRedactionService
import com.dordatro.desktop.core.ai.agent.AgentRequestStrings
import com.dordatro.desktop.core.ai.agent.EngineRefusalDetail
import com.dordatro.desktop.core.ai.agent.RedactedAgentRequest
import com.dordatro.desktop.core.ai.agent.WireToolNames
import com.dordatro.desktop.core.ai.team.RedactedRequest
import com.dordatro.desktop.core.ai.team.RedactionMetadata
import com.dordatro.desktop.core.ai.team.RedactionService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * A [RedactionService] that runs the local detector stack over every outbound request and
 * swaps each sensitive value for a placeholder issued by the request's [EgressSession].
 *
 * Replacement is consistent within one [EgressSession]: the same value becomes the same alias
 * everywhere the session is used. Only the *categories* are reported back, never the values.
 *
 * [redact] covers the single-call shape; [redact] for an [AgentModelRequest] covers every string
 * of an agent request, optionally memoising detections in the session for the whole run.
 */
class PiiRedactionService(
    private val stack: PiiDetectorStack,
    /** Detection work runs on this dispatcher, never on the caller's. */
    private val computeDispatcher: CoroutineDispatcher,
    private val detectorVersion: String,
    /** How an agent request is scanned; see [Options]. */
    private val options: Options = Options(),

    /**
     * Whether detected person names are redacted part by part in keyed sessions, with each
     * whole name remembered by the session.
     */
    private val splitPersonNames: Boolean = false,

    ) : RedactionService, AgentRedactionService {

    override suspend fun redact(request: AIRequest): RedactedRequest = withContext(computeDispatcher) {
        // Requests that carry no session of their own get a throwaway one.
        val session = request.egress ?: EgressSession(FALLBACK_ALIAS_KEY)
        val system = request.systemInstruction.replace(session)
        val messages = request.messages.map { AIMessage(it.role, it.content.replace(session)) }
        RedactedRequest(
            request.copy(systemInstruction = system, messages = messages, egress = session),
            metadata(session),
        )
    }

    override suspend fun redact(request: AgentModelRequest): RedactedAgentRequest = withContext(computeDispatcher) {
        // One session for the whole request, so a value keeps the same alias in every string.
        val session = request.egress ?: EgressSession(FALLBACK_ALIAS_KEY)
        // The session's detection cache, used only when span caching is enabled.
        val cache = session.detections.takeIf { options.cacheSpans }
        // Tool names count as protocol words only when protocol words are spared.
        val allowed = if (options.protocolWords) toolNames(request) else emptySet()
        fun rewrite(leaf: AgentRequestStrings.Leaf): String = when {
            options.protocolWords && isProtocolWord(leaf, allowed, request.protocolWords) -> leaf.text
            // System text the caller declared fixed goes out unchanged.
            leaf.kind == AgentRequestStrings.Kind.SYSTEM && leaf.text in options.fixedInstructions -> leaf.text
            // Tool definitions use the fixed-text cache when one is configured.
            leaf.kind == AgentRequestStrings.Kind.TOOL_DEFINITION -> leaf.text.replace(session, options.fixedTextCache ?: cache)
            else -> leaf.text.replace(session, cache)
        }
        val attached = session.attachedEvidence?.let { "\n\n" + it }
        val seed = session.attachedSeed?.let { "\n\n" + it }
        // The seed case is tested before the evidence case, so a message ending in the seed is
        // never handled as evidence.
        val redacted = AgentRequestStrings.transformLeaves(request) { leaf ->
            when {
                // A user message ending in the attached seed: the question is rewritten on its own,
                // and each seed block keeps the top-level values the session attached as app texts.
                seed != null &&
                    leaf.kind == AgentRequestStrings.Kind.USER &&
                    leaf.text.endsWith(seed) -> {
                    val question = leaf.text.removeSuffix(seed)
                    val appTexts = session.attachedAppTexts
                    // The leading separator added when seed was built is removed, and the seed is
                    // then cut at every blank line. Each block is parsed as result text on its own
                    // and joined back with the same separator, so the layout is unchanged.
                    val blocks = seed.removePrefix("\n\n").split("\n\n").joinToString("\n\n") { block ->
                        AgentRequestStrings.transformResultText(block) { value ->
                            val own = value.key?.let { it to value.text } in appTexts
                            // Only a top-level field whose key and text both match an attached app
                            // text goes out unchanged. Nested values, and top-level values that do
                            // not match, are rewritten.
                            if (value.depth == ENVELOPE_FIELD && own) value.text else rewrite(value)
                        }
                    }
                    // The question is rebuilt as a USER leaf with no key, so it can never take the
                    // protocol-word or fixed-instruction paths.
                    rewrite(AgentRequestStrings.Leaf(AgentRequestStrings.Kind.USER, null, question)) +
                        "\n\n" +
                        blocks
                }
                // A user message ending in attached evidence: the text before it is rewritten on its
                // own, and the evidence is rewritten as result text.
                attached != null &&
                    leaf.kind == AgentRequestStrings.Kind.USER &&
                    leaf.text.endsWith(attached) -> {
                    val before = leaf.text.removeSuffix(attached)
                    rewrite(AgentRequestStrings.Leaf(AgentRequestStrings.Kind.USER, null, before)) +
                        "\n\n" +
                        AgentRequestStrings.transformResultText(attached.removePrefix("\n\n"), ::rewrite)
                }
                else -> rewrite(leaf)
            }
        }
        // The returned request carries the session that was used, including a fallback one, so the
        // caller receives the session holding the aliases.
        RedactedAgentRequest(redacted.copy(egress = session), metadata(session))
    }

    /** The request's tool names, both as declared and in their wire encoding. */
    private fun toolNames(request: AgentModelRequest): Set<String> {
        // Declared tool definitions are used only when the request lists no known tool names.
        val names = request.knownToolNames.ifEmpty { request.tools.map { it.name } }
        // Both forms are kept so a tool name matches whether or not it arrives wire-encoded.
        return (names + names.map(WireToolNames::encode)).toSet()
    }

    internal fun isProtocolWord(
        leaf: AgentRequestStrings.Leaf,
        toolNames: Set<String>,
        enums: Map<String, Map<String, Set<String>>>,
    ): Boolean = when (leaf.kind) {
        // Only top-level tool-result fields can be protocol words, and each must also have its
        // expected value shape.
        AgentRequestStrings.Kind.TOOL_RESULT -> leaf.depth == ENVELOPE_FIELD && when {
            leaf.key == TOOL_KEY -> leaf.text in toolNames
            leaf.key == CURSOR_KEY -> leaf.text.matches(CURSOR_SHAPED)
            leaf.key == "detail" -> EngineRefusalDetail.isEngineBuilt(leaf.text)
            else -> false
        }
        // A call argument is a protocol word when it is one of its tool's declared values for that key.
        AgentRequestStrings.Kind.CALL_ARGUMENT -> {
            val tool = leaf.tool
            // Declared values are looked up under the tool name as it appears first, then under
            // its decoded form.
            val enum = if (tool != null) enums[tool] ?: enums[WireToolNames.decode(tool)] else null
            leaf.key != null && enum?.get(leaf.key)?.contains(leaf.text) == true
        }
        else -> false
    }

    private fun metadata(session: EgressSession): RedactionMetadata =
        RedactionMetadata(1, REDACTOR_ID, detectorVersion, session.categoriesApplied.map { it.name }, session.replacementCount)

    private fun String.replace(session: EgressSession, cache: DetectionCache? = null): String {
        // Blank strings are never scanned and add nothing to the replacement count.
        if (isBlank()) return this
        // With plain identifiers on, an engine identifier is scanned without the model, under its own cache key.
        val residual = !options.plainIdentifiers || !session.isEngineIdentifier(this)
        // The cache key carries both the scan mode and the detector version. Results with and
        // without the model never share an entry, and a new detector version misses old entries.
        // Example: "residual|v2" versus "residual-no-model|v2".
        val model = "residual" + (if (residual) "" else "-no-model") + "|$detectorVersion"
        val spans = cache?.getOrDetect(this, model) { stack.detect(this, null, residual) }
            ?: stack.detect(this, null, residual)
        val kept = session.dropEngineIdentifiers(this, spans)
        val split = splitPersonNames && session.keyed
        // Whole names are remembered before they are split into parts.
        if (split) NameParts.wholeNames(this, kept).forEach(session::rememberName)
        val detected = (if (split) NameParts.split(this, kept) else kept)
            .filter { !isInsidePlaceholder(it) }
        // With no spans left, the original string is returned as is.
        if (detected.isEmpty()) return this
        val out = StringBuilder(length)
        var cursor = 0
        // Spans are taken in start order, and the earliest one at a position wins. With spans
        // [0,5) and [3,8), only the first is replaced and the second is skipped.
        for (span in detected.sortedBy { it.start }) {
            if (span.start < cursor) continue // overlaps a span that was already replaced
            out.append(this, cursor, span.start)
            out.append(session.placeholder(span.category, span.surface(this)))
            cursor = span.end
        }
        out.append(this, cursor, length)
        return out.toString()
    }

    private fun String.isInsidePlaceholder(span: DetectedSpan): Boolean =
        PiiAliases.PLACEHOLDER.findAll(this).any { span.start >= it.range.first && span.end <= it.range.last + 1 }

    companion object {
        const val REDACTOR_ID = "dordatro-pii"
        private const val TOOL_KEY = "tool"
        private const val CURSOR_KEY = "cursor"
        private const val ENVELOPE_FIELD = 1
        private val CURSOR_SHAPED = Regex("[A-Za-z0-9_.:/+=-]{1,1024}")
        private const val FALLBACK_ALIAS_KEY = "egress"
    }

    /** How an agent request's strings are scanned. */
    class Options(
        /** Memoise detections in the session's cache for the run. */
        val cacheSpans: Boolean = false,
        /** Leave tool names and declared argument values unscanned. */
        val protocolWords: Boolean = false,
        /** System strings the provider must receive exactly as written. */
        val fixedInstructions: Set<String> = emptySet(),
        /**
         * Cache for tool-definition text.
         * `null` falls back to the run cache.
         */
        val fixedTextCache: DetectionCache? = null,
        /**
         * Whether text that is an engine identifier is scanned without the model.
         */
        val plainIdentifiers: Boolean = false,

    )

}
