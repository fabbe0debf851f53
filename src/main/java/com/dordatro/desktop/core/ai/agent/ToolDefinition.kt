/*
 * Holds one tool's description, with parameters as a JSON object; strict defaults to false.
 */
package com.dordatro.desktop.core.ai.agent

import kotlinx.serialization.json.JsonObject

data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
    val strict: Boolean = false
)
