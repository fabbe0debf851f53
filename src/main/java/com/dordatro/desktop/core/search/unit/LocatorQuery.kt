package com.dordatro.desktop.core.search.unit

/** What the question asks for: a place in the source. */
sealed interface LocatorQuery {
    data class Page(val pageNumber: Int) : LocatorQuery

    /**
     * Any ints are accepted; nothing here checks that firstPage <= lastPage.
     */
    data class PageRange(val firstPage: Int, val lastPage: Int) : LocatorQuery

    /** A fragment of the heading path, e.g. "nonterminal recursion". */
    data class HeadingPath(val fragment: String) : LocatorQuery

    /**
     * As with PageRange, the bounds are not checked or ordered here.
     */
    data class Lines(val firstLine: Int, val lastLine: Int) : LocatorQuery

    data class Label(val value: String) : LocatorQuery
}
