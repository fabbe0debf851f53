package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.chat.LeafKind

/**
 * Unlisted ids default to METADATA.
 */
fun defaultLeafKind(id: String): LeafKind = when (id) {
    "knowledge.inspect_structure" -> LeafKind.STRUCTURE
    "knowledge.read_source" -> LeafKind.RAW_READ
    "knowledge.expand_evidence" -> LeafKind.RAW_READ
    "knowledge.search" -> LeafKind.SEARCH_BRANCH
    else -> LeafKind.METADATA
}

/**
 * Index of the newest tool result, searched before the newest assistant message
 * when [skipNewestBatch] is set and before the end of the transcript otherwise.
 */
fun cacheMarkIndex(transcript: List<AgentMessage>, skipNewestBatch: Boolean): Int? {
    val endExclusive = if (skipNewestBatch) {
        // With no assistant message this is -1, so the range is empty and the result is null.
        transcript.indexOfLast { it is AgentMessage.Assistant }
    } else {
        transcript.size
    }
    // [user, tool result, assistant, tool result] yields 1 when skipping and 3 otherwise.
    return (endExclusive - 1 downTo 0).firstOrNull { transcript[it] is AgentMessage.ToolResult }
}
