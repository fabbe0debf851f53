package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.intent.QueryIntent
import com.dordatro.desktop.core.search.unit.LocatorQuery

/**
 * The retrieval directive handed to the retrieval engine.
 */
data class RetrievalDirective(
    val intent: QueryIntent,
    val documentIds: List<DocumentId> = emptyList(),
    val locator: LocatorQuery? = null,
    /** Verbatim quoted text to match. */
    val exactPhrase: String? = null,
    /** Search terms for the turn. */
    val searchTerms: List<String> = emptyList(),
)
