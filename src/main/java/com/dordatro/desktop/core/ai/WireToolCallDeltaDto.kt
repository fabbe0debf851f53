package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

/** A streamed fragment of a tool call; fragments with one [index] make up one call. */
@Serializable
data class WireToolCallDeltaDto(
    val index: Int = 0,
    val id: String? = null,
    val type: String? = null,
    val function: WireFunctionDeltaDto? = null,
)
