/*
 * Holds a request's turn ordinal alongside its message and tool counts.
 */
package com.dordatro.desktop.core.ai.agent

data class AgentRequestMetadata(
    val turnOrdinal: Int,
    val messageCount: Int,
    val toolCount: Int,
)
