package com.dordatro.desktop.core.agent.tools

/**
 * The tool descriptors currently exposed to the model, together with the
 * [full] flag and the schema size in bytes.
 */
data class Exposure(
    val tools: List<ToolDescriptor>,
    val full: Boolean,
    val schemaBytes: Int,
)
