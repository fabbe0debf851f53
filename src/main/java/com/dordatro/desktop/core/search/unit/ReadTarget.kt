package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.UnitId

/** What a read targets. */
sealed interface ReadTarget {
    /** Whole document. */
    data object Whole : ReadTarget

    /** Units matched by a locator query. */
    data class Locator(val query: LocatorQuery) : ReadTarget

    /** Explicitly listed units. */
    data class UnitIds(val ids: List<UnitId>) : ReadTarget

    /** Continue a read from a cursor. */
    data class Continue(val cursor: ReadCursor) : ReadTarget
}
