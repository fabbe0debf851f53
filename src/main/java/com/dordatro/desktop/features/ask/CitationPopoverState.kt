package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.chat.CitationPreview
import com.dordatro.desktop.core.domain.ids.ChatMessageId

/** The open citation popover: which marker, on which answer, showing which preview. */
data class CitationPopoverState(
    /** The message the marker was clicked in. */
    val messageId: ChatMessageId,
    /** The marker ordinal within that answer. */
    val ordinal: Int,
    /** The preview this open popover renders. */
    val preview: CitationPreview,
    /** Counter telling repeated openings of the same marker apart. */
    val occurrence: Int = 0,
)
