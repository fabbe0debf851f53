package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.chat.ChatMessage
import com.dordatro.desktop.core.search.evidence.EvidenceItem

/** The transformed prompt parts of one turn: the evidence [items], the
 * [question] and the [history] for the outbound send. */
data class TransformedTurn(
    val items: List<EvidenceItem>,
    val question: String,
    val history: List<ChatMessage>,
)
