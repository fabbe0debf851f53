/*
 * Bundles a temporal context with a month-count staleness threshold for
 * RuntimeContextInputs.temporal.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.search.time.TemporalContext

/**
 * The constructor checks nothing, so staleAfterMonths may be zero or negative.
 */
data class RuntimeTemporal(
    val context: TemporalContext,
    val staleAfterMonths: Int,
)
