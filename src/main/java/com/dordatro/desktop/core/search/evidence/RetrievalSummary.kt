package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.search.intent.QueryIntent
import com.dordatro.desktop.core.search.unit.LocatorQuery

/**
 * Summary of a retrieval: each field is an enum, a count, a resolved display name or a locator.
 */
data class RetrievalSummary(
    val intent: QueryIntent,
    val status: RetrievalStatus,
    val passageCount: Int,
    val documentCount: Int,
    val documentDisplayName: String? = null,
    val locator: LocatorQuery? = null,
    val unreadablePages: Int = 0,
    val ambiguousCandidates: Int = 0,
    val outOfRangeMaximum: Int? = null,
    val matchedDocuments: Int = 0,
    val summaryCount: Int = 0,
)
