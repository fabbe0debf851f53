package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

/**
 * Streaming fragment of a function: an optional name and an optional arguments fragment.
 */
@Serializable
data class WireFunctionDeltaDto(
    val name: String? = null,
    val arguments: String? = null,
)
