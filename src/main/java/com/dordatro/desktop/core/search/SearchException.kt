/*
 * Wraps a SearchError so callers can catch and inspect the failure kind.
 */
package com.dordatro.desktop.core.search

class SearchException(
    val error: SearchError,
    cause: Throwable? = null,
) : Exception("search operation failed: ${error.code}", cause)
