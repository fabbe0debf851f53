/*
 * Describes one chat message for JSON serialization, with a role, optional content of any JSON
 * shape, and optional tool-call, name and cache-control fields that default to null.
 */
package com.dordatro.desktop.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class WireMessageDto(
    val role: String,
    val content: JsonElement? = null,
    @SerialName("tool_calls") val toolCalls: List<WireToolCallDto>? = null,
    @SerialName("tool_call_id") val toolCallId: String? = null,
    val name: String? = null,
    @SerialName("cache_control") val cacheControl: WireCacheControlDto? = null,
) {
    /**
     * Wraps plain text in a JsonPrimitive so it serializes as a JSON string, while the primary
     * constructor also accepts arrays or objects.
     */
    constructor(role: String, content: String) : this(role, JsonPrimitive(content))
}
