/*
 * Plain value holding a team's seat totals; nothing here checks how the four relate.
 */
package com.dordatro.desktop.core.data.team

data class TeamSeatCounts(
    val total: Long,
    val active: Long,
    val reserved: Long,
    val available: Long,
)
