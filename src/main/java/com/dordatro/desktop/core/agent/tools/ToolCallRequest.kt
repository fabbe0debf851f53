package com.dordatro.desktop.core.agent.tools

/**
 * One model-requested call of a tool at a given version, with its typed arguments. `callId` is the
 * provider-assigned id of the call.
 */
data class ToolCallRequest(
    val callId: String,
    val tool: ToolId,
    val version: Int,
    val arguments: ToolArguments,
    /** The snapshot fingerprint the call was judged against, when one is kept. */
    val snapshotReference: String? = null,
)
