package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.search.assemble.CitationSource

/**
 * A citation to attach to a message, pointing at a [CitationSource] within a brain.
 * [anchors] is empty unless given.
 */
data class MessageCitationDraft(
    val sourceLabel: String,
    val brainId: BrainId,
    val brainDisplayNameSnapshot: String,
    val source: CitationSource,
    val anchors: List<CitationAnchor> = emptyList(),
)
