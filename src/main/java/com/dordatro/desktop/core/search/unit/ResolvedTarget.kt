package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.UnitId

/** A target restriction resolved to the whole document, a page range, a section or explicit unit ids. */
sealed interface ResolvedTarget {
    data object Whole : ResolvedTarget
    data class Pages(val firstPage: Int, val lastPage: Int) : ResolvedTarget
    data class Section(val sectionId: UnitId) : ResolvedTarget
    /**
     * Keeps ids in the caller's order; the List may be empty or hold duplicates.
     */
    data class Units(val ids: List<UnitId>) : ResolvedTarget
}
