package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.search.assemble.CitationSource

/**
 * A citation as it appears in an assistant message: the [sourceLabel] shown
 * next to it, the brain it came from with a snapshot of the brain's display
 * name, the cited [source], and [anchors] within that source (empty by default).
 */
data class MessageCitation(
    val messageId: ChatMessageId,
    val ordinal: Int,
    val sourceLabel: String,
    val brainId: BrainId,
    val brainDisplayNameSnapshot: String,
    val source: CitationSource,
    val anchors: List<CitationAnchor> = emptyList(),
)
