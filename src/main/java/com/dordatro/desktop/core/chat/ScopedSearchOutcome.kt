package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.chat.BrainScope

/** The outcome of a scoped search: results or an explicit, distinct no-results state. */
sealed interface ScopedSearchOutcome {
    /**
     * Both variants echo query and scope, so callers can report an outcome without the request.
     */
    data class Results(val query: String, val scope: BrainScope, val context: ScopedContextPackage) : ScopedSearchOutcome

    data class NoResults(val query: String, val scope: BrainScope, val reason: ScopedNoResultsReason) : ScopedSearchOutcome
}
