package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/**
 * The frozen scope of one exhaustive walk: the exact versions to read.
 */
public data class ExhaustiveScope(
    val entries: List<ExhaustiveScopeEntry>,
) {
    init {
        // Two entries with the same documentVersionId throw IllegalArgumentException; an empty
        // list passes.
        require(entries.distinctBy { it.documentVersionId }.size == entries.size) { "scope entries must be distinct" }
    }
}
