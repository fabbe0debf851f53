/*
 * Carries an optional TimeRange plus a basis and recency, defaulting to EVENT_DATE and ANY.
 */
package com.dordatro.desktop.core.search.time

data class TimeIntent(
    val range: TimeRange?,
    val basis: TimeBasis = TimeBasis.EVENT_DATE,
    val recency: Recency = Recency.ANY,
)
