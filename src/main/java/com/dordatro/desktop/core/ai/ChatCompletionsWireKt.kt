@file:JvmName("ChatCompletionsWireKt")

package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.provider.MaxTokensField
import kotlinx.serialization.json.JsonPrimitive

/**
 * This when has no else branch, so a newly added role will not compile until it is given a wire
 * name.
 */
fun AIMessageRole.toWire(): String = when (this) {
    AIMessageRole.SYSTEM -> "system"
    AIMessageRole.USER -> "user"
    AIMessageRole.ASSISTANT -> "assistant"
}

fun AIRequest.toWireMessages(): List<WireMessageDto> =
    buildList {
        // The system message always comes first, followed by the conversation messages in their
        // original order.
        add(WireMessageDto("system", systemInstruction))
        messages.forEach { msg ->
            add(WireMessageDto(msg.role.toWire(), msg.content))
        }
    }

/** Byte length of the largest tool-result message (one carrying a tool call id) in this
 *  outgoing request body. Only plain-text (primitive) content is measured; other content
 *  counts as 0. Returns 0 when no tool-result messages are found. */
fun ChatCompletionRequestDto.longestToolMessageBytes(): Int =
    messages.filter { it.toolCallId != null }
        .maxOfOrNull { message ->
            (message.content as? JsonPrimitive)?.content?.encodeToByteArray()?.size ?: 0
        } ?: 0

/**
 * Re-emits the request body with the token-cap key chosen for the route's declared [field].
 *
 *  - [MaxTokensField.MAX_TOKENS]: return unchanged.
 *  - [MaxTokensField.MAX_COMPLETION_TOKENS]: move the value off `max_tokens` and into
 *    `max_completion_tokens`, so the legacy key is not sent.
 */
fun ChatCompletionRequestDto.withMaxTokensField(field: MaxTokensField): ChatCompletionRequestDto =
    when (field) {
        MaxTokensField.MAX_TOKENS -> this
        // When max_tokens is null, an existing max_completion_tokens value is kept rather than
        // cleared.
        MaxTokensField.MAX_COMPLETION_TOKENS -> copy(
            maxTokens = null,
            maxCompletionTokens = maxTokens ?: maxCompletionTokens,
        )
    }
