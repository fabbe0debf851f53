/*
 * A search ends either in hits with assembled context and an optional agreed lead version, or in
 * no hits with a reason.
 */
package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.search.assemble.ContextPackage

sealed interface SearchOutcome {
    data class Results(
        val query: String,
        val hits: List<SearchHit>,
        val context: ContextPackage,
        val agreedLead: DocumentVersionId? = null,
    ) : SearchOutcome

    data class NoResults(val query: String, val reason: NoResultsReason) : SearchOutcome
}
