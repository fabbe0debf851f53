package com.dordatro.desktop.core.search.unit

/**
 * Result of a pinned read. A stale pinned revision yields [RevisionChanged], which carries an
 * optional current revision id and no page.
 */
sealed interface PinnedReadResult {
    /** The target revision still served; [page] is the requested slice. */
    data class Page(val page: ReadPage) : PinnedReadResult

    /**
     * The target revision is no longer the current one. [currentRevisionId] is the current
     * revision when one is known, null otherwise.
     */
    data class RevisionChanged(val currentRevisionId: String?) : PinnedReadResult

    /** More than one candidate matched; the caller must disambiguate. */
    data class NotUniquelyIdentified(val candidates: List<LocatorMatch>) : PinnedReadResult

    /** A heading locator resolved to nothing. */
    data object HeadingNotFound : PinnedReadResult

    /** The requested range lies outside the unit; [maximum] is the upper bound when known. */
    data class OutOfRange(val maximum: Int?) : PinnedReadResult

    /** The revision is not available; distinct from [RevisionChanged]: nothing to re-sync to. */
    data object Unavailable : PinnedReadResult
}
