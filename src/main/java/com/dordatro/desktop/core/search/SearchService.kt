package com.dordatro.desktop.core.search

/**
 * Composite search use case: runs a [SearchRequest] and reports the
 * resulting [SearchOutcome].
 */
interface SearchService {
    /**
     * Suspends while the search runs, so callers must be inside a coroutine.
     */
    suspend fun search(request: SearchRequest): SearchOutcome
}
