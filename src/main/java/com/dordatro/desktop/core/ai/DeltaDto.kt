/*
 * Carries one incremental chunk of text content and tool_calls fragments, each null when absent.
 */
package com.dordatro.desktop.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeltaDto(
    val content: String? = null,
    @SerialName("tool_calls") val toolCalls: List<WireToolCallDeltaDto>? = null,
)
