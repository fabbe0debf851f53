package com.dordatro.desktop.core.ai

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Function definition: `{name, description, parameters, strict?}`. Internal. */
@Serializable
data class WireFunctionDto(
    val name: String,
    val description: String,
    val parameters: JsonObject,
    val strict: Boolean? = null,
)
