/*
 * Decodes one streamed chunk; absent fields default to an empty list or null.
 */
package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class StreamChunkDto(
    val choices: List<ChoiceDto> = emptyList(),
    val usage: UsageDto? = null,
    val timings: TimingsDto? = null,
)
