package com.dordatro.desktop.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The body of one `POST …/chat/completions`. Null fields are left out on the wire; [dordatro]
 * carries the gateway's own extension and is only set for the gateway.
 */
@Serializable
data class ChatCompletionRequestDto(
    val model: String? = null,
    val messages: List<WireMessageDto>,
    val stream: Boolean,
    @SerialName("stream_options") val streamOptions: StreamOptionsDto? = null,
    @SerialName("max_tokens") val maxTokens: Int? = null,
    @SerialName("max_completion_tokens") val maxCompletionTokens: Int? = null,
    val dordatro: DordatroRequestDto? = null,
    val tools: List<WireToolDto>? = null,
    @SerialName("tool_choice") val toolChoice: JsonElement? = null,
    @SerialName("parallel_tool_calls") val parallelToolCalls: Boolean? = null,
)
