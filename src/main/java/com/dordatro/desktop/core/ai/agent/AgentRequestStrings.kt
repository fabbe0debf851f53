package com.dordatro.desktop.core.ai.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Traverses and rewrites every natural-language leaf of an [AgentModelRequest].
 *
 * Leaf order for a request:
 *  1. `system` segments, in order.
 *  2. messages, in order — a user message, then an assistant's text followed by each tool call's
 *     argument JSON, then a tool result's content.
 *  3. tool descriptions, then the parameter schema's `description`/`title` strings (structure,
 *     keys, `enum` values, types unchanged).
 *
 * JSON-valued strings (call arguments, tool results) are walked leaf by leaf and re-encoded; a
 * string that does not parse as JSON is treated as a single leaf.
 */
object AgentRequestStrings {

    /**
     * Where a leaf lives in the request.
     *
     * - [SYSTEM] — a `system` segment.
     * - [USER] — a user message.
     * - [ASSISTANT_TEXT] — text the model itself generated.
     * - [CALL_ARGUMENT] — a tool-call argument leaf.
     * - [TOOL_RESULT] — a tool-result leaf.
     * - [TOOL_DEFINITION] — a tool's description or parameter-schema text.
     */
    enum class Kind { SYSTEM, USER, ASSISTANT_TEXT, CALL_ARGUMENT, TOOL_RESULT, TOOL_DEFINITION }

    /**
     * One leaf string in context — the unit [collectLeaves] surfaces and [transformLeaves] rewrites.
     *
     * - [key] is the owning JSON object key for strings found inside a structured document; `null`
     *   for plain text.
     * - [depth] is the nesting depth inside that document.
     * - [tool] is the name of the tool call a [Kind.CALL_ARGUMENT] leaf belongs to; `null` elsewhere.
     */
    class Leaf(val kind: Kind, val key: String?, val text: String, val depth: Int = 0, val tool: String? = null)

    private val json = Json

    /** A copy of [request] with [replace] applied to the text of every leaf, in the order documented above. */
    fun transform(request: AgentModelRequest, replace: (String) -> String): AgentModelRequest =
        transformLeaves(request) { leaf -> replace(leaf.text) }

    /**
     * The one traversal. [transform] and [collectLeaves] are built on it. Every leaf the request
     * carries goes through [replace] in document order and the request is rebuilt from the results.
     */
    fun transformLeaves(request: AgentModelRequest, replace: (Leaf) -> String): AgentModelRequest {
        val system = request.system.map { segment ->
            segment.copy(replace(Leaf(Kind.SYSTEM, null, segment.text)))
        }
        // System, messages and tools are mapped in this sequence, so a stateful [replace] sees
        // leaves in document order. [collectLeaves] relies on that order.
        val messages = request.messages.map { message -> transform(message, replace) }
        val tools = request.tools.map { tool ->
            val description = replace(Leaf(Kind.TOOL_DEFINITION, null, tool.description))
            // The schema is descriptive only in its `description`/`title` strings — keys, `enum`
            // values, and types are structural and pass through untouched.
            val parameters = mapStrings(tool.parameters, Kind.TOOL_DEFINITION, null, 0, null, replace) {
                it in SCHEMA_TEXT_KEYS
            } as JsonObject
            tool.copy(description = description, parameters = parameters)
        }
        return request.copy(system = system, messages = messages, tools = tools)
    }

    /**
     * A tool-result string rewritten leaf by leaf, as [transformLeaves] does for a request's tool
     * results. A result that is not JSON is a single leaf.
     */
    fun transformResultText(text: String, replace: (Leaf) -> String): String =
        transformJsonText(Kind.TOOL_RESULT, text, replace)

    /** Every leaf string in [request], flattened in document order. */
    fun collect(request: AgentModelRequest): List<String> = collectLeaves(request).map(Leaf::text)

    /** Every leaf in [request], flattened in document order — [collect] with its coordinates kept. */
    fun collectLeaves(request: AgentModelRequest): List<Leaf> {
        val out = mutableListOf<Leaf>()
        // The rebuilt request is discarded. Returning each text unchanged only records the
        // traversal order.
        transformLeaves(request) { leaf ->
            out.add(leaf)
            leaf.text
        }
        return out
    }

    /**
     * The string `enum` constants each property name declares anywhere in [schema], including the
     * `enum` of an array property's `items`.
     */
    fun enumsByProperty(schema: JsonElement): Map<String, Set<String>> {
        val out = mutableMapOf<String, MutableSet<String>>()
        visitEnums(out, schema)
        return out
    }

    private fun transform(message: AgentMessage, replace: (Leaf) -> String): AgentMessage = when (message) {
        is AgentMessage.User -> message.copy(content = replace(Leaf(Kind.USER, null, message.content)))
        is AgentMessage.Assistant -> {
            // A null assistant content stays null and produces no leaf.
            val text = message.content?.let { replace(Leaf(Kind.ASSISTANT_TEXT, null, it)) }
            // Each call's arguments are leaves tagged with that call's name, after the assistant's
            // text.
            val calls = message.toolCalls.map { call ->
                call.copy(arguments = transformJsonText(Kind.CALL_ARGUMENT, call.arguments, replace, call.name))
            }
            message.copy(content = text, toolCalls = calls)
        }
        is AgentMessage.ToolResult -> message.copy(content = transformJsonText(Kind.TOOL_RESULT, message.content, replace))
    }

    /**
     * Parses [text] as JSON, rewrites every string leaf via [replace] and re-encodes it; text that
     * is not JSON is passed to [replace] whole.
     */
    private fun transformJsonText(kind: Kind, text: String, replace: (Leaf) -> String, tool: String? = null): String {
        // Any parse failure makes the whole text one leaf. Text that parses to a number, boolean
        // or null has no string leaves, so [replace] is never called for it.
        val parsed = runCatching { json.parseToJsonElement(text) }.getOrNull()
            ?: return replace(Leaf(kind, null, text, tool = tool))
        val mapped = mapStrings(parsed, kind, null, 0, tool, replace)
        // Re-encoding uses the default Json settings, so the original whitespace and layout are
        // not kept even when no leaf changes.
        return json.encodeToString(JsonElement.serializer(), mapped)
    }

    /**
     * Replaces each string leaf with `replace(...)`, passing containers and non-strings through
     * structurally. A string's owning key is recorded on its [Leaf].
     *
     * When [keyFilter] is set, only string values of object entries whose key passes the predicate
     * are rewritten; all other strings are left verbatim.
     */
    private fun mapStrings(
        element: JsonElement,
        kind: Kind,
        key: String?,
        depth: Int,
        tool: String?,
        replace: (Leaf) -> String,
        keyFilter: ((String) -> Boolean)? = null,
    ): JsonElement = when (element) {
        is JsonPrimitive -> if (element.isString && keyFilter == null) {
            // With a key filter set, strings reached here are array elements or the top-level
            // value, never direct object values. They stay verbatim, which keeps schema `enum`
            // arrays intact.
            JsonPrimitive(replace(Leaf(kind, key, element.content, depth, tool)))
        } else {
            element
        }
        is JsonArray -> JsonArray(element.map { mapStrings(it, kind, key, depth + 1, tool, replace, keyFilter) })
        is JsonObject -> JsonObject(element.mapValues { (childKey, value) ->
            if (keyFilter != null && value is JsonPrimitive && value.isString) {
                if (keyFilter(childKey)) {
                    JsonPrimitive(replace(Leaf(kind, childKey, value.content, depth + 1, tool)))
                } else {
                    value
                }
            } else {
                mapStrings(value, kind, childKey, depth + 1, tool, replace, keyFilter)
            }
        })
    }

    /**
     * Non-string `enum` constants are dropped. A missing or non-array `enum` yields an empty list.
     */
    private fun enumConstants(node: JsonElement?): List<String> =
        ((node as? JsonObject)?.get(ENUM) as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.content }

    /**
     * Walks every `properties` block, recording the `enum` constants declared for each named
     * property, with an array property's item `enum`s folded into the same name. Recurses into
     * every value and element so nested `properties`/`items` are reached.
     */
    private fun visitEnums(out: MutableMap<String, MutableSet<String>>, node: JsonElement) {
        when (node) {
            is JsonObject -> {
                (node[PROPERTIES] as? JsonObject)?.forEach { (name, property) ->
                    val declared = enumConstants(property) + enumConstants((property as? JsonObject)?.get(ITEMS))
                    // Properties with the same name anywhere in the schema share one set.
                    // Insertion order keeps constants in first-seen order. A property without
                    // string constants gets no entry.
                    if (declared.isNotEmpty()) out.getOrPut(name) { linkedSetOf() }.addAll(declared)
                }
                // Every value is revisited, including the `properties` block itself, so nested
                // `properties` and `items` schemas are reached.
                node.values.forEach { visitEnums(out, it) }
            }
            is JsonArray -> node.forEach { visitEnums(out, it) }
            else -> {}
        }
    }

    private const val ENUM = "enum"

    private const val PROPERTIES = "properties"

    private const val ITEMS = "items"

    private val SCHEMA_TEXT_KEYS = setOf("description", "title")
}
