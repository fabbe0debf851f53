/*
 * Turns a planner LocationWire into a LocatorQuery, choosing the variant by the kind string; a
 * single LINE becomes a one-line Lines range.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.search.unit.LocatorQuery

/**
 * Parses the planner's wire locator into the shared executable [LocatorQuery];
 * unknown kinds or incomplete locators yield null.
 */
object PlanLocators {

    fun parse(location: LocationWire): LocatorQuery? {
        // Whitespace-only text counts as missing, so HEADING and LABEL locators then yield null.
        val text = location.text?.trim()?.takeIf { it.isNotEmpty() }
        return when (location.kind) {
            "PAGE" -> location.from?.let { LocatorQuery.Page(it) }
            "PAGE_RANGE" -> range(location)?.let { (a, b) -> LocatorQuery.PageRange(a, b) }
            "HEADING" -> text?.let { LocatorQuery.HeadingPath(it) }
            "LINE" -> location.from?.let { LocatorQuery.Lines(it, it) }
            "LINE_RANGE" -> range(location)?.let { (a, b) -> LocatorQuery.Lines(a, b) }
            "LABEL" -> text?.let { LocatorQuery.Label(it) }
            else -> null
        }
    }

    /**
     * Both bounds must be present with from not above to: from 5, to 3 gives null.
     */
    private fun range(location: LocationWire): Pair<Int, Int>? {
        val from = location.from
        val to = location.to
        return if (from != null && to != null && from <= to) from to to else null
    }
}
