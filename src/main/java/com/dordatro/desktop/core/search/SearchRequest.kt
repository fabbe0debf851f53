package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId

/**
 * A single search request.
 *
 * [documentIds] is an optional scope restricting results to the given
 * documents. A null scope searches every document in the brain.
 */
data class SearchRequest(
    val brainId: BrainId,
    val query: String,
    val config: SearchConfig = SearchConfig.Default,
    val documentIds: List<DocumentId>? = null,
    // Optional document/content preference; null means no preference.
    val preference: DocumentPreference? = null,
)
