package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.ChatCompletionRequestDto
import com.dordatro.desktop.core.ai.DordatroRequestDto
import com.dordatro.desktop.core.ai.StreamOptionsDto
import com.dordatro.desktop.core.ai.WireCacheControlDto
import com.dordatro.desktop.core.ai.WireContentPartDto
import com.dordatro.desktop.core.ai.WireFunctionCallDto
import com.dordatro.desktop.core.ai.WireFunctionDto
import com.dordatro.desktop.core.ai.WireMessageDto
import com.dordatro.desktop.core.ai.WireToolCallDto
import com.dordatro.desktop.core.ai.WireToolDto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Most chars one user-message text part carries; a longer turn goes out as
 * several text parts. */
internal const val RELAY_TEXT_CHARS: Int = 32_768

internal const val RELAY_TEXT_PARTS: Int = 8

/** How far back from a part's limit a split looks for a boundary to cut at. */
private const val SPLIT_WINDOW_CHARS: Int = 4_096

/**
 * Fields still at their default values are left out of the encoded content parts.
 */
private val WIRE_JSON = Json { encodeDefaults = false }

private val ROLE_SYSTEM: String = "system"

private val ROLE_USER: String = "user"

private val ROLE_ASSISTANT: String = "assistant"

private val ROLE_TOOL: String = "tool"

private val SEGMENT_SEPARATOR: String = "\n\n"

/** Builds the streaming chat-completions request: the system prompt becomes
 * a leading `system` message, and `stream_options` asks for usage. */
internal fun AgentModelRequest.toWireBody(
    model: String?,
    maxTokens: Int,
    dordatro: DordatroRequestDto? = null,
): ChatCompletionRequestDto {
    // When no known names are given, the declared tool names are the ones whose mentions get
    // encoded in the system prompt and tool descriptions.
    val names = knownToolNames.ifEmpty { tools.map { it.name } }
    // An empty tool list becomes null, and tool_choice is sent only when tools are present.
    return ChatCompletionRequestDto(
        model = model,
        messages = listOf(system.toSystemMessage(names)) + messages.map { it.toWire() },
        stream = true,
        streamOptions = StreamOptionsDto(includeUsage = true),
        maxCompletionTokens = maxTokens,
        dordatro = dordatro,
        tools = tools.map { it.toWire(names) }.takeIf { it.isNotEmpty() },
        toolChoice = if (tools.isEmpty()) null else toolChoice.toWire(),
        parallelToolCalls = parallelToolCalls,
    )
}

internal fun List<PromptSegment>.toSystemMessage(exposed: List<String> = emptyList()): WireMessageDto =
    if (any { it.cacheBreakpoint })
        /**
         * Without breakpoints, the segments go as one string joined by blank lines.
         */
        systemParts(exposed) // cache breakpoints need one part per segment
    else
        WireMessageDto(role = ROLE_SYSTEM, content = joinToString(SEGMENT_SEPARATOR) {
            WireToolNames.encodeMentions(it.text, exposed)
        })

private fun List<PromptSegment>.systemParts(exposed: List<String>): WireMessageDto =
    WireMessageDto(
        role = ROLE_SYSTEM,
        content = JsonArray(
            map { WIRE_JSON.encodeToJsonElement(
                WireContentPartDto.text(WireToolNames.encodeMentions(it.text, exposed), it.cacheBreakpoint),
            ) },
        ),
    )

/** A user turn. Carried as one part while it fits, split across several once
 * it does not (see [RELAY_TEXT_CHARS]). */
private fun userMessage(content: String): WireMessageDto {
    // A turn that fits is sent as a plain string, not a one-element part array.
    if (content.length <= RELAY_TEXT_CHARS) {
        return WireMessageDto(role = ROLE_USER, content = content)
    }
    val parts = splitForRelay(content).map { WireContentPartDto.text(it, cacheBreakpoint = false) }
    return WireMessageDto(
        role = ROLE_USER,
        content = JsonArray(parts.map { WIRE_JSON.encodeToJsonElement(it) }),
    )
}

/** Cuts [text] into parts that each carry at most [RELAY_TEXT_CHARS] chars.
 * A cut prefers a blank line, then the end of a `},` within the last
 * [SPLIT_WINDOW_CHARS] chars before the part fills, and it never splits a
 * surrogate pair. */
internal fun splitForRelay(text: String): List<String> {
    val parts = ArrayList<String>()
    var partStart = 0
    while (text.length - partStart > RELAY_TEXT_CHARS) {
        val boundary = partStart + RELAY_TEXT_CHARS
        val floor = boundary - SPLIT_WINDOW_CHARS
        // Searching from boundary - 2 keeps the cut at or before the boundary once the two
        // separator chars are added, so no part exceeds RELAY_TEXT_CHARS. For example, with
        // partStart 0 the boundary is 32768 and the floor is 28672, and a blank line at 30000
        // gives a cut at 30002.
        var cut = text.lastIndexOf("\n\n", boundary - 2).takeIf { it >= floor }?.plus(2)
        cut = cut ?: text.lastIndexOf("},", boundary - 2).takeIf { it >= floor }?.plus(2)
        cut = cut ?: boundary
        // Stepping back one char keeps a surrogate pair in the same part. The cut stays at or
        // above the floor, well past partStart, so every pass still moves forward.
        if (text[cut - 1].isHighSurrogate()) cut -= 1
        parts.add(text.substring(partStart, cut))
        partStart = cut
    }
    // The remainder always becomes the last part, so empty text yields one empty part.
    parts.add(text.substring(partStart))
    return parts
}

internal fun AgentMessage.toWire(): WireMessageDto = when (this) {
    is AgentMessage.User -> userMessage(content)

    is AgentMessage.Assistant -> WireMessageDto(
        role = ROLE_ASSISTANT,
        content = content?.let { JsonPrimitive(it) },
        toolCalls = toolCalls.map { call ->
            WireToolCallDto(
                id = call.id,
                type = "function",
                function = WireFunctionCallDto(
                    name = WireToolNames.encode(call.name),
                    arguments = call.arguments,
                ),
            )
        }.takeIf { it.isNotEmpty() },
    )

    is AgentMessage.ToolResult -> WireMessageDto(
        role = ROLE_TOOL,
        // Always a plain string.
        content = JsonPrimitive(content),
        toolCallId = callId,
        cacheControl = if (cacheBreakpoint) WireCacheControlDto("ephemeral") else null,
    )
}

/**
 * By default only the tool's own name is treated as a mention in its description.
 */
internal fun ToolDefinition.toWire(exposed: List<String> = listOf(name)): WireToolDto = WireToolDto(
    type = "function",
    function = WireFunctionDto(
        name = WireToolNames.encode(name),
        description = WireToolNames.encodeMentions(description, exposed),
        parameters = parameters,
        strict = true.takeIf { strict },
    ),
)

/** Strips schema [keywords] from this request's tool parameter schemas,
 * including nested `properties` and `items`. A no-op (same instance) when
 * [keywords] is empty or the request declares no tools. */
internal fun ChatCompletionRequestDto.withoutSchemaKeywords(keywords: Set<String>): ChatCompletionRequestDto {
    val wireTools = tools ?: return this
    if (keywords.isEmpty()) return this
    return copy(tools = wireTools.map { tool ->
        tool.copy(function = tool.function.copy(parameters = tool.function.parameters.omit(keywords)))
    })
}

/**
 * Keywords are dropped at every level reached, but recursion only goes into object-valued
 * `properties` entries and `items`. Every other key, and any non-object value, is copied
 * unchanged.
 */
private fun JsonObject.omit(keywords: Set<String>): JsonObject = JsonObject(
    filterKeys { it !in keywords }.mapValues { (key, value) ->
        when (key) {
            "properties" -> (value as? JsonObject)?.let { props ->
                JsonObject(props.mapValues { (_, schema) -> (schema as? JsonObject)?.omit(keywords) ?: schema })
            } ?: value
            "items" -> (value as? JsonObject)?.omit(keywords) ?: value
            else -> value
        }
    },
)

internal fun ToolChoice.toWire(): JsonElement = when (this) {
    ToolChoice.Auto -> JsonPrimitive("auto")
    ToolChoice.Required -> JsonPrimitive("required")
    ToolChoice.None -> JsonPrimitive("none")
    is ToolChoice.Function -> buildJsonObject {
        put("type", "function")
        // The name goes through the same encoding as the tool definitions, so the choice matches a
        // declared function name.
        putJsonObject("function") { put("name", WireToolNames.encode(name)) }
    }
}
