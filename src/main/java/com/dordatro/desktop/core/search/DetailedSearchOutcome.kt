/*
 * Pairs a search outcome with the counts and timings behind it.
 */
package com.dordatro.desktop.core.search

data class DetailedSearchOutcome(
    val outcome: SearchOutcome,
    val diagnostics: SearchDiagnostics,
)
