package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope

/**
 * History record of a tool call's observation: its envelope, the turn it belongs to,
 * its content and its compaction level.
 */
data class ObservationRecord(
    val callId: String,
    val envelope: ObservationEnvelope,
    val turn: Int,
    val content: String,
    val level: CompactionLevel = CompactionLevel.NONE,
)
