/*
 * Serializable function call pairing a name with its arguments, kept as one string.
 */
package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable

@Serializable
data class WireFunctionCallDto(
    val name: String,
    val arguments: String,
)
