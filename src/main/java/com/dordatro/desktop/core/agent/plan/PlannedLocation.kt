package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.search.unit.LocatorQuery

/** One locator in a plan, together with the handle of the source it refers to. */
data class PlannedLocation(val sourceHandle: String, val locator: LocatorQuery)
