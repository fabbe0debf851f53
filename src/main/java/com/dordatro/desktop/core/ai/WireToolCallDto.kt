package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

/** A complete tool call an assistant message carries: `{id, type, function}`. */
@Serializable
data class WireToolCallDto(
    val id: String,
    val type: String,
    val function: WireFunctionCallDto,
)
