package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.UnitId

/**
 * What the materializer could say about a hit's raw passages.
 *
 * [NavigationOnly] is a declared outcome, not an error: it carries the reason
 * and the units the hit can still navigate to.
 */
sealed interface RawSpans {
    data class Materialized(val spans: List<RawSpan>) : RawSpans
    /**
     * unitIds is empty when the revision changed or the chunk has no linked units.
     */
    data class NavigationOnly(
        val reason: MaterializationFailure,
        val unitIds: List<UnitId>,
    ) : RawSpans
}
