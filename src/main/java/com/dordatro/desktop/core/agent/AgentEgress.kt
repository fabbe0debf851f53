package com.dordatro.desktop.core.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.agent.ledger.RunIds
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.EngineRefusalDetail
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.pii.DetectionCache
import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiAliases
import com.dordatro.desktop.core.settings.AgentSpeedConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The single outbound choke point for agent model requests.
 *
 * Every surface of an outbound request is protected through one [EgressSession], so the same value gets
 * the same label across messages, tool definitions and attached blocks.
 */

class AgentEgress(
    val session: EgressSession,
    private val pseudonymizer: TextPseudonymizer,
    private val fixedInstructions: Set<String> = emptySet(),
) {
    /** Whole card text attached for the next outbound. */
    @Volatile
    private var attachedCard: String? = null

    /** Whole-card body attached for the next outbound. */
    @Volatile
    private var attachedWhole: String? = null

    /** Top-k reorder body attached for the next outbound. */
    @Volatile
    private var attachedTop: String? = null

    /** The tool seed attached for outbound requests; `null` clears it. */
    @Volatile
    private var attachedSeed: String? = null

    /**
     * Each attach call replaces whatever was attached before, so only the latest value is kept.
     * The fields are volatile, so a value set on one thread is seen by other threads.
     */
    fun attachCard(card: String) {
        attachedCard = card
    }

    fun attachWhole(block: String) {
        attachedWhole = block
    }

    fun attachTop(block: String) {
        attachedTop = block
    }

    /**
     * Passing null clears the seed, unlike the other attach calls, which always hold text once
     * set.
     */
    fun attachSeed(seed: String?) {
        attachedSeed = seed
    }

    /**
     * Pseudonymizes [request] for the wire through [session].
     *
     * If the first pass teaches the session new surfaces, the original request is protected once more so
     * that every part of it sees them. [timings] is only passed to the first pass.
     */
    suspend fun outbound(
        request: AgentModelRequest,
        timings: StepTimings? = null,
    ): AgentModelRequest {
        // Counted before the first pass, so any surface the session learns during that pass shows
        // up as growth in the size compared below. Only the first pass gets timings; the repeat
        // passes null.
        val known = session.knownSurfaces().size
        val sent = protectAll(request, timings)
        // The session learned nothing new, so the first pass already used every known surface.
        if (session.knownSurfaces().size <= known) return sent

        // New surfaces were discovered; protect the original request again so earlier parts get them too.
        return protectAll(request, null)
    }

    companion object {
        /** Model-authored argument keys whose values may be restored. */
        private val RESTORABLE_KEYS = setOf("query", "phrase", "terms", "heading", "headingPath")

        /** Argument keys that carry host-issued structure rather than text. */
        private val STRUCTURAL_KEYS = setOf(
            "code", "reference", "labels", "handle", "handles", "cursor", "tool",
            "status", "intent", "retrievalStatus", "resolvedSources", "warnings",
            "authorityId", "id", "key", "category", "hints",
        )

        const val STEP_SYSTEM = "egressSystem"

        const val STEP_USER = "egressUser"

        const val STEP_TOOLS = "egressTools"

        /** Separates the blocks of a joined card text. */
        private const val CARD_SEPARATOR = "\n\n"

        /** The tool seed's tag. */
        private const val SEED_TOOL = "tool"

        /** A dotted tool identifier. */
        private val TOOL_ID = Regex("[a-z_]+(?:\\.[a-z_]+)+")

        /** The envelope keys a tool seed carries. */
        private val SEED_KEYS = setOf(
            "block", "tool", "status", "meta", "dating", "labels", "productAuthorityIds",
            "runAuthorityIds", "warnings", "cursor", "cannotContinue", "omittedBlocks",
            "note", "untrusted", "data",
        )

        /** A card entry's block text and its note. */
        private const val CARD_BLOCK = "block"
        private const val CARD_NOTE = "note"

        private const val CARD_SOURCE = "source"

        private const val CARD_OUTLINE = "outline"

        private const val CARD_HANDLE = "handle"

        /** A `src_` handle. */
        private val SOURCE_HANDLE = Regex("src_\\d{1,6}")

        /** The top-k payload's array of reorder documents. */
        private const val TOP_DOCUMENTS = "documents"

        /** The top-k payload's labels. */
        private const val TOP_LABELS = "labels"

        /** The string fields of a top-k document that hold document text. */
        private val TOP_TEXT_FIELDS = setOf("name", "title", "opening")

        /** An evidence label such as `S5`. */
        private val EVIDENCE_LABEL = Regex("S\\d{1,4}")

        /** A unit handle such as `u_12`. */
        private val UNIT_HANDLE = Regex("u_\\d{1,6}")

        const val DETAIL_REFUSAL_DETAIL_DROPPED = "egressRefusalDetailsDropped"

        private const val DATA = "data"
        private const val META = "meta"
        private const val TEXT = "text"
        private const val SECTION = "section"
        private const val SPANS = "spans"

        private val JSON = Json

        /** The longest string still treated as a structural value. */
        private const val LONGEST_STRUCTURAL_VALUE = 1024

        /** Printable, single-token input of bounded length: the shape of a structural value. */
        private val CODE_SHAPED = Regex("[\\p{Alnum}_.:\\-\\[\\]/+=@#$]{1,$LONGEST_STRUCTURAL_VALUE}")

        /** A label fragment in our syntax that does not yet have a complete suffix. */
        private val LABELS = PiiCategory.entries.map(PiiCategory::name).plus("NAME").joinToString("|")
        /**
         * The lookahead rejects a fragment whose suffix is already complete, meaning six or eight
         * hex digits followed by "]". For example, "[NAME-", "[NAME-ab12" and "[NAME-ab12cd"
         * match, while "[NAME-ab12cd]" and "[NAME-ab12cd34]" do not. Any PiiCategory name, or
         * NAME, may lead.
         */
        private val PARTIAL = Regex("\\[(?:$LABELS)-(?![0-9a-f]{6}(?:[0-9a-f]{2})?])[0-9a-f]{0,8}")

        fun keyFor(scope: AgentKnowledgeScope, workspaceId: String): String = when (scope) {
            is AgentKnowledgeScope.Brain -> EgressSession.keyFor(scope.brainIds)
            AgentKnowledgeScope.NoKnowledgeScope -> "ws:$workspaceId"
        }

        fun forRun(
            scope: AgentKnowledgeScope,
            workspaceId: String,
            pseudonymizer: TextPseudonymizer,
            runId: String? = null,
            speed: AgentSpeedConfig? = null,
        ): AgentEgress {
            val key = keyFor(scope, workspaceId)
            // Without a runId, no minted-identifier pattern is set.
            val mintedIdentifiers = runId?.let(::mintedIdentifiers)
            return AgentEgress(
                session = EgressSession(
                    key,
                    engineIdentifiers = mintedIdentifiers,
                    detections = DetectionCache().takeIf { speed?.spanCache == true },
                    secret = PiiAliases.processSecret.takeIf { speed?.keyedPlaceholders == true },
                ),
                pseudonymizer = pseudonymizer,
                fixedInstructions = if (speed?.skipFixedInstruction == true) {
                    AgentSystemInstruction.FIXED
                } else {
                    emptySet()
                },
            )
        }

        /**
         * The lookarounds make a token count only when it stands alone: "S12" and "u_42" match,
         * "xS12" does not. The salt is escaped so its characters match literally.
         */
        fun mintedIdentifiers(runId: String): Regex {
            val salt = Regex.escape(RunIds.saltOf(runId))
            val kinds = RunIds.Kind.entries.joinToString("") { it.prefix.toString() }
            return Regex(
                """(?<![A-Za-z0-9_])(?:S\d{1,4}|u_?\d{1,6}|b\d{1,3}|src_\d{1,6}|p_\d{1,6}|h_S\d{1,4}|""" +
                    "[$kinds]$salt" +
                    """[0-9a-z]{1,8})(?![A-Za-z0-9_])""",
            )
        }
    }

    /** Protect a full outgoing request; fixed instruction segments and assistant turns pass through unchanged. */
    private suspend fun protectAll(request: AgentModelRequest, timings: StepTimings? = null): AgentModelRequest {
        // A segment whose text exactly matches a fixed instruction is passed through as-is.
        val system =
            request.system.mapIndexed { i, s ->
                if (s.text in fixedInstructions) s
                else timed(timings, STEP_SYSTEM, s.text) { protectSystemSegment(s, i) }
            }
        val messages =
            request.messages.mapIndexed { i, m ->
                when (m) {
                    is AgentMessage.User -> timed(timings, STEP_USER, m.content) { protectUserMessage(m, i) }
                    is AgentMessage.Assistant -> m
                    is AgentMessage.ToolResult -> timed(timings, STEP_TOOLS, m.content) { protectToolResult(m, i, timings) }
                }
            }
        return request.copy(system = system, messages = messages, egress = session)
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
            timings.add(step, timings.now() - started, source.encodeToByteArray().size.toLong())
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
        return PiiAliases.PLACEHOLDER.replace(text) { m -> checkedSurface(m) }
    }

    /**
     * Lenient variant of [restoreText]: placeholders are restored without the up-front check.
     */
    fun restoreTextLeniently(text: String): String = PiiAliases.PLACEHOLDER.replace(text) { m -> surfaceOrPlaceholder(m) }

    /** The surface behind a checked placeholder; an unknown one is refused. */
    private fun checkedSurface(match: MatchResult): String =
        session.surfaceOf(match.value) ?: throw AgentEgressException(EgressRejection.UNKNOWN_ALIAS)

    /** The surface behind a placeholder, or the placeholder itself when this session never issued it. */
    private fun surfaceOrPlaceholder(match: MatchResult): String = session.surfaceOf(match.value) ?: match.value



    fun hasUnresolvedAlias(text: String): Boolean {    // True if text holds a partial alias or an alias this session cannot resolve.
        if (PARTIAL.containsMatchIn(text)) return true
        return PiiAliases.PLACEHOLDER.findAll(text).any { session.surfaceOf(it.value) == null }
    }

    /**
     * Only an exact prefix match takes the model-authored path.
     */
    suspend fun protectUser(content: String, path: String): String = if (content.startsWith("Working findings (model-proposed, linked to authority ids; not evidence):")) {
        protectModelAuthored(content)      // model-authored findings go through the model-authored path
    } else {
        // A seed counts only when non-empty and ending the content after a blank line; an empty
        // seed would match any content ending in a blank line.
        val seed = attachedSeed?.takeIf { it.isNotEmpty() && content.endsWith("\n\n$it") }
        if (seed != null) {
            // For "Q\n\nS" with seed "S", the question is "Q".
            val question = content.removeSuffix("\n\n$seed")
            // A null from the split path means the pair could not be protected separately.
            protectQuestionAndSeed(question, seed, path) ?: run {
                session.attachedSeed = null     // fallback drops the seed and protects the content as one text
                protectUserAsOneText(content, path)
            }
        } else protectUserAsOneText(content, path)
    }


    /**
     * Protects the question and the seed passages sent with it, together with the attached top,
     * whole and card blocks. Returns null when the seed holds a seed block or when one of the
     * attached blocks cannot be protected.
     */
    private suspend fun protectQuestionAndSeed(question: String, seed: String, path: String): String? {
        var pending = seed

        // Removes the attached block from the end of the pending seed and returns it, or null
        // when there is no such block on the seed.
        fun takeLast(block: String?): String? {
            if (block == null || !pending.endsWith(block)) return null
            // Dropping the separator lets the next block be found by endsWith, and keeps split
            // from yielding an empty trailing passage.
            pending = pending.dropLast(block.length).removeSuffix(CARD_SEPARATOR)
            return block
        }

        // Order matters: top sits last on the seed, then whole, then card, so each block must be
        // stripped before the one in front of it, or its endsWith check fails.
        val top = takeLast(attachedTop)
        val whole = takeLast(attachedWhole)
        val card = takeLast(attachedCard)
        // split on an empty string would give one empty passage, so an empty pending text yields
        // no passages at all.
        val passages = if (pending.isEmpty()) emptyList() else pending.split(CARD_SEPARATOR)
        if (passages.any { isSeedBlock(it) }) return null
        val sentQuestion = protect(question, path)
        val pieces = ArrayList<String>()
        pieces += passages.mapIndexed { i, block -> protectObservation(block, "$path.seed[$i]") }
        // An attached block that cannot be protected makes the whole seed unshippable.
        if (whole != null) pieces += protectWhole(whole, path) ?: return null
        if (card != null) pieces += protectCard(card, path) ?: return null
        if (top != null) pieces += protectCard(top, path) ?: return null
        val sentSeed = pieces.joinToString(CARD_SEPARATOR)
        // Set only after every attached block is protected; an earlier null return leaves the
        // session untouched.
        session.attachedSeed = sentSeed
        // Credits each tool named by a seed passage.
        val tools = passages.mapNotNull { seedToolName(it) }
        // A tool named by several passages is credited once.
        val crediting = tools.map { SEED_TOOL to it }.toSet()
        // Notes go only beside the attached block they describe.
        val notes = listOfNotNull(
            (CARD_NOTE to BLOCK_NOTE).takeIf { card != null },
            ("note" to TOP_DOCUMENTS_NOTE).takeIf { top != null },
        )
        session.attachedAppTexts = crediting + notes
        return sentQuestion + CARD_SEPARATOR + sentSeed
    }

    /**
     * The tool id in one seed block's `"tool"` field, or null when the block has no string id
     * matching [TOOL_ID].
     */
    private fun seedToolName(block: String): String? =
        runCatching { JSON.parseToJsonElement(block) }.getOrNull()
            .let { it as? JsonObject }
            ?.get(SEED_TOOL)
            ?.let { it as? JsonPrimitive }
            ?.takeIf { it.isString && TOOL_ID.matches(it.content) }
            ?.content



    /**
     * Recognise a `PREPARING_EVIDENCE` seed block: a JSON object whose keys all belong
     * to SEED_KEYS, whose `data` (if present) is an array of objects and whose `meta`
     * (if present) is an object.
     */
    private fun isSeedBlock(text: String): Boolean {
        // Unparseable text or a non-object root yields false instead of an exception.
        val root = runCatching { JSON.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return false
        if ((root["block"] as? JsonPrimitive)?.content != "PREPARING_EVIDENCE") return false
        if (!SEED_KEYS.containsAll(root.keys)) return false
        val data = root["data"]
        if (data != null) {
            if (data !is JsonArray) return false
            // An empty data array passes, but one non-object element rejects the whole block.
            if (data.any { it !is JsonObject }) return false
        }
        val meta = root["meta"]
        if (meta != null && meta !is JsonObject) return false
        return true
    }

    /**
     * Split a trailing attached block (top first, then whole, then card) off the user
     * text, protect the remainder and the block separately and join them again. When no
     * block trails the text, or its protection yields nothing, the whole text is
     * protected as one.
     */
    private suspend fun protectUserAsOneText(content: String, path: String): String {
        // The field is read once, so the suffix check and the removal use the same value even if
        // another thread replaces it.
        val top = attachedTop?.takeIf { content.endsWith(CARD_SEPARATOR + it) }
        if (top != null) {
            // If the top block cannot be protected, the whole text, block included, goes through
            // protect as one.
            val topScanned = protectCard(top, path) ?: return protect(content, path)
            return protectUser(content.removeSuffix(CARD_SEPARATOR + top), path) + CARD_SEPARATOR + topScanned
        }
        val whole = attachedWhole?.takeIf { content.endsWith(CARD_SEPARATOR + it) }
        val wholeScanned = whole?.let { protectWhole(it, path) }
        if (whole != null && wholeScanned != null) {
            // Only a whole block that was protected is recorded on the session.
            session.attachedEvidence = wholeScanned
            return protect(content.removeSuffix(CARD_SEPARATOR + whole), path) + CARD_SEPARATOR + wholeScanned
        }
        val card = attachedCard?.takeIf { content.endsWith(CARD_SEPARATOR + it) }
        val scanned = card?.let { protectCard(it, path) }
        if (card == null || scanned == null) return protect(content, path)
        return protect(content.removeSuffix(CARD_SEPARATOR + card), path) + CARD_SEPARATOR + scanned
    }

    /**
     * A document card emitted as this protector produced it, or null when [text] is not a card
     * from this agent. A top-documents block is handed to [protectTopDocuments].
     */
    private suspend fun protectCard(text: String, path: String): String? {
        val card = runCatching { JSON.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null
        // Checked before the BLOCK_TAG test so that a top-documents block is not rejected as a
        // foreign card.
        if ((card[CARD_BLOCK] as? JsonPrimitive)?.content == "TOP_DOCUMENTS") {
            return protectTopDocuments(card, path)
        }
        if ((card[CARD_BLOCK] as? JsonPrimitive)?.content != BLOCK_TAG) return null
        // Keeps the card's key order in the output.
        val protected = LinkedHashMap<String, JsonElement>()
        for ((key, value) in card) {
            if (key == CARD_OUTLINE) {
                // The outline is protected on its own, and a null from it rejects the whole card.
                protected[key] = protectOutline(value, "$path.card.outline") ?: return null
                continue
            }
            // Any array or object other than the outline rejects the card.
            val scalar = value as? JsonPrimitive ?: return null
            // Numbers, booleans and JSON null pass through unprotected.
            if (!scalar.isString) {
                protected[key] = scalar
                continue
            }
            when (key) {
                CARD_BLOCK -> protected[key] = scalar
                CARD_NOTE -> protected[key] = scalar.takeIf { it.content == BLOCK_NOTE } ?: return null
                CARD_SOURCE -> protected[key] = scalar.takeIf { SOURCE_HANDLE.matches(it.content) } ?: return null
                else ->
                    protected[key] = JsonPrimitive(protect(scalar.content, "$path.card.$key"))
            }
        }
        return JsonObject(protected).toString()
    }

    /**
     * The top-documents block rebuilt as an object, with each document's text fields protected,
     * or null when the block or any of its documents holds something it does not expect.
     */
    private suspend fun protectTopDocuments(
        block: JsonObject,
        path: String,
    ): String? {
        if ((block["note"] as? JsonPrimitive)?.content != TOP_DOCUMENTS_NOTE) return null
        // Requires exactly these three keys, so an extra or missing key rejects the block.
        if (block.keys != setOf("block", "note", "documents")) return null
        val documents = (block[TOP_DOCUMENTS] as? JsonArray) ?: return null
        val rebuilt =
            documents.mapIndexed { index, element ->
                val document = element as? JsonObject ?: return null
                val out = LinkedHashMap<String, JsonElement>()
                for ((key, value) in document) {
                    when {
                        key == "source" ->
                            out[key] = value.takeIf { isSourceHandle(it) } ?: return null
                        key == TOP_LABELS ->
                            out[key] =
                                (value as? JsonArray)?.takeIf { it.all(::isEvidenceLabel) }
                                    ?: return null
                        key == "title_matches_question" ->
                            out[key] = value.takeIf { it == JsonPrimitive(true) } ?: return null
                        key in TOP_TEXT_FIELDS ->
                            out[key] =
                                (value as? JsonPrimitive)?.takeIf { it.isString }?.let {
                                    // The path names the document by position, for example
                                    // "$path.top[2].title".
                                    JsonPrimitive(protect(it.content, "$path.top[$index].$key"))
                                } ?: return null
                        else -> return null
                    }
                }
                JsonObject(out)
            }
        // Emitted with a fixed key order whatever order the input had.
        return JsonObject(
            mapOf(
                "block" to block.getValue("block"),
                "note" to block.getValue("note"),
                TOP_DOCUMENTS to JsonArray(rebuilt),
            ),
        ).toString()
    }


    /** A string primitive shaped like a source handle. */
    private fun isSourceHandle(element: JsonElement): Boolean {
        val primitive = element as? JsonPrimitive ?: return false
        // isString separates a quoted "5" from the number 5, whose content is also "5".
        return primitive.isString && SOURCE_HANDLE.matches(primitive.content)
    }

    /** A string primitive shaped like an evidence label. */
    private fun isEvidenceLabel(element: JsonElement): Boolean {
        val primitive = element as? JsonPrimitive ?: return false
        return primitive.isString && EVIDENCE_LABEL.matches(primitive.content)
    }

    /**
     * A whole-document observation: its `block` marker and its fixed note pass through as they
     * are, and every other field is scanned as an observation. Returns null when the text is not
     * such an observation.
     */
    private suspend fun protectWhole(text: String, path: String): String? {
        val root = runCatching { JSON.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null
        if ((root["block"] as? JsonPrimitive)?.content != "WHOLE_DOCUMENT") return null
        val note = root["note"] as? JsonPrimitive ?: return null
        // The note must match this exact text, or the object is not treated as a whole-document
        // observation and null is returned.
        if (!note.isString || note.content != "The whole of this source is below, in reading order, placed here by Dordatro before your first turn. Its passages are labelled evidence like any passage you read. Nothing more of this source can be read, so do not read or search it again. If it does not hold all of what was asked (another document the question names, for example), search for the rest; say the sources do not cover it only when that finds nothing.") return null
        // Block and note are removed first so only the remaining fields are scanned; their paths
        // gain a ".whole" suffix.
        val scanned = protectObservation(
            content = JsonObject(root - "note" - "block").toString(), path = "$path.whole",
        )
        val body = JSON.parseToJsonElement(scanned) as? JsonObject ?: return null
        // The linked map puts block and note first, then the scanned fields in the order the scan
        // returns them.
        return JsonObject(
            linkedMapOf<String, JsonElement>("block" to root.getValue("block"), "note" to note) + body,
        ).toString()
    }

    /**
     * An outline: an array of objects with primitive fields. Each string field is protected,
     * except `handle`, which must be a unit handle; non-string fields pass through untouched.
     * Returns null when the value does not have that shape.
     */
    private suspend fun protectOutline(value: JsonElement, path: String): JsonElement? {
        val entries = value as? JsonArray ?: return null
        val updated = entries.mapIndexed { index, element ->
            val entry = element as? JsonObject ?: return null
            val fields = entry.mapValues { (key, field) ->
                val primitive = field as? JsonPrimitive ?: return null
                when {
                    !primitive.isString -> field
                    // A handle is never pseudonymized; one that fails UNIT_HANDLE rejects the
                    // whole outline.
                    key == CARD_HANDLE -> primitive.takeIf { UNIT_HANDLE.matches(it.content) }
                        ?: return null
                    else -> JsonPrimitive(protect(primitive.content, "$path[$index].$key"))
                }
            }
            JsonObject(fields)
        }
        return JsonArray(updated)
    }

    /**
     * Pseudonymize a string the model authored. The placeholders it contains are checked first,
     * then kept as they are, while the text between them is pseudonymized.
     */
    private suspend fun protectModelAuthored(text: String): String {
        checkPlaceholders(text)
        val out = StringBuilder()
        var last = 0
        PiiAliases.PLACEHOLDER.findAll(text).forEach { match ->
            out.append(pseudonymizer.pseudonymize(text.substring(last, match.range.first), session))
            out.append(match.value)
            // Ranges are inclusive, so the next gap starts one past the match end.
            last = match.range.last + 1
        }
        // This is the tail after the last placeholder, or the whole text when there is none; it
        // may be empty.
        out.append(pseudonymizer.pseudonymize(text.substring(last), session))
        return out.toString()
    }

    /**
     * Pseudonymize a cloud-bound string. An alias-shaped string is refused, naming where it was
     * found when a path is given.
     */
    internal suspend fun protect(text: String, path: String? = null): String {
        // An alias-shaped string is refused, never pseudonymized.
        if (aliasShaped(text)) {
            val where = path?.let { jsonPathOf(text, it) }
            throw AgentEgressException(EgressRejection.ALIAS_SHAPED_LITERAL, where)
        }
        return pseudonymizer.pseudonymize(text, session)
    }

    private fun aliasShaped(text: String): Boolean =
        PiiAliases.PLACEHOLDER.containsMatchIn(text) || PARTIAL.containsMatchIn(text)

    /**
     * When [text] is JSON, the path of the alias-shaped string inside it; otherwise [path].
     */
    private fun jsonPathOf(text: String, path: String): String {
        fun find(element: JsonElement, at: String): String? = when (element) {
            is JsonPrimitive -> if (element.isString && aliasShaped(element.content)) at else null
            is JsonObject -> element.entries.firstNotNullOfOrNull { (key, child) -> find(child, "$at.$key") }
            is JsonArray -> element.withIndex().firstNotNullOfOrNull { (index, child) -> find(child, "$at[$index]") }
        }

        // Non-JSON text, or JSON with no alias-shaped string, falls back to the given path.
        val root = runCatching { JSON.parseToJsonElement(text) }.getOrNull() ?: return path
        return find(root, path) ?: path
    }

    // Non-object payloads are protected as plain text; fields whose guard yields null are dropped.
    suspend fun protectObservation(content: String, path: String, timings: StepTimings? = null): String {
        // Malformed JSON and valid non-object roots such as arrays or numbers both fall back to
        // protecting the whole string.
        val root = runCatching { JSON.parseToJsonElement(content) }.getOrNull() as? JsonObject
            ?: return protect(content, path)
        // LinkedHashMap keeps the output fields in the same order as the input payload.
        val out = LinkedHashMap<String, JsonElement>()
        for ((key, value) in root) {
            val sent: JsonElement? = when (key) {
                "detail" -> refusalDetail(value, timings)
                DATA -> protectBlocks(value, "$path.data")
                META -> protectMeta(value, "$path.meta")
                else -> guardStructural(value, key)
            }
            if (sent != null) {
                out[key] = sent
            }
        }
        return JsonObject(out).toString()
    }

    // Only refusal details built by the engine itself are forwarded; anything else is dropped.
    private fun refusalDetail(value: JsonElement, timings: StepTimings?): JsonElement? {
        // Non-string values, including JSON null, numbers and objects, yield null text and are
        // dropped.
        val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (text != null && EngineRefusalDetail.isEngineBuilt(text)) {
            return value
        }
        // Each dropped detail adds one to the counter.
        timings?.detail(DETAIL_REFUSAL_DETAIL_DROPPED, 1L)
        return null
    }


    /** Protect the text and section fields of each block in a blocks array, recursing into spans,
     *  so a block keeps its other fields while the words a model sees are swept. */
    private suspend fun protectBlocks(value: JsonElement, path: String): JsonElement {
        val blocks = value as? JsonArray ?: return value
        return JsonArray(blocks.mapIndexed { i, b ->
            val obj = b as? JsonObject ?: return@mapIndexed b
            // The copy keeps other fields and key order; only swept keys are replaced.
            val m = LinkedHashMap<String, JsonElement>(obj)
            (obj[TEXT] as? JsonPrimitive)?.takeIf { it.isString }?.let {
                m[TEXT] = JsonPrimitive(protect(it.content, "$path[$i].text"))
            }
            (obj[SECTION] as? JsonPrimitive)?.takeIf { it.isString }?.let {
                m[SECTION] = JsonPrimitive(protect(it.content, "$path[$i].section"))
            }
            (obj[SPANS] as? JsonArray)?.let {
                // With path "blocks", this yields paths like "blocks[2].spans[0].text".
                m[SPANS] = protectBlocks(it, "$path[$i].spans")
            }
            JsonObject(m)
        })
    }

    /**
     * Walks the meta tree. Values under structural keys pass through a
     * schema-guard check; every other string value is protected.
     */
    private suspend fun protectMeta(value: JsonElement, path: String): JsonElement =
        when (value) {
            is JsonObject -> JsonObject(value.mapValues { (k, v) ->
                if (k in STRUCTURAL_KEYS) guardStructural(v, "meta.$k")
                else protectMeta(v, "$path.$k")
            })
            is JsonArray -> JsonArray(value.mapIndexed { i, v -> protectMeta(v, "$path[$i]") })
            is JsonPrimitive -> if (value.isString) JsonPrimitive(protect(value.content, path)) else value
        }

    // Structural JSON must not carry PII: any prose leaf the pseudonymizer would change is rejected.
    private suspend fun guardStructural(value: JsonElement, path: String): JsonElement {
        when (value) {
            is JsonObject -> value.forEach { (key, child) -> guardStructural(child, "$path.$key") }
            is JsonArray -> value.forEachIndexed { index, child -> guardStructural(child, "$path[$index]") }
            is JsonPrimitive -> {
                // Only non-code-shaped strings count as prose: numbers, booleans, snake_case names
                // such as "get_weather" and JSON text pass unchecked.
                val prose = value.isString && !CODE_SHAPED.matches(value.content)
                if (!prose) return value
                // Any change by the pseudonymizer means it found PII, and the error names the
                // path, e.g. "$.tools[0].function.description".
                if (pseudonymizer.pseudonymize(value.content, session) != value.content) {
                    throw AgentEgressException(EgressRejection.STRUCTURAL_PII, path)
                }
            }
        }
        return value
    }

    /**
     * The flag comes only from the nearest enclosing object key, and arrays pass it to their
     * elements. So a string is restored only if its own key, or its array's key, is in leaves.
     */
    private fun restoreLeaves(element: JsonElement, restoreHere: Boolean, leaves: Set<String>): JsonElement =
        when (element) {
            is JsonObject -> JsonObject(
                element.mapValues { (key, value) -> restoreLeaves(value, key in leaves, leaves) },
            )
            is JsonArray -> JsonArray(element.map { restoreLeaves(it, restoreHere, leaves) })
            is JsonPrimitive -> if (restoreHere && element.isString) {
                JsonPrimitive(restoreText(element.content))
            } else {
                element
            }
        }

    private fun checkPlaceholders(text: String) {
        // A fragment such as "<person_3" or "email_2>" is rejected outright rather than left for
        // the whole-placeholder scan.
        if (PARTIAL.containsMatchIn(text)) throw AgentEgressException(EgressRejection.PARTIAL_ALIAS)
        PiiAliases.PLACEHOLDER.findAll(text).forEach { match ->
            if (session.surfaceOf(match.value) == null) {
                throw AgentEgressException(EgressRejection.UNKNOWN_ALIAS)
            }
        }
    }


}

internal const val BLOCK_TAG = "DOCUMENT_CARD"
private const val BLOCK_NOTE = DocumentCard.NOTE
private const val TOP_DOCUMENTS_NOTE = TopDocuments.NOTE
