package com.dordatro.desktop.core.agent.tools

/**
 * One resolved discovery row describing a tool.
 */
data class DiscoveredTool internal constructor(
    val id: ToolId,
    val version: Int,
    val userFacingName: String,
    val purpose: String,
    val risk: ToolRisk,
    val availability: ToolAvailability,
)
