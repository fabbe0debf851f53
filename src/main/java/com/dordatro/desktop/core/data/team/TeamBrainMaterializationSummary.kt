/*
 * Counts per-brain outcomes and lists retired brains; every field defaults to zero or empty.
 */
package com.dordatro.desktop.core.data.team

data class TeamBrainMaterializationSummary(
    val delivered: Int = 0,
    val installed: Int = 0,
    val materialized: Int = 0,
    val waiting: Int = 0,
    val providerPending: Int = 0,
    val deletedInSync: Int = 0,
    val retired: List<RetiredTeamBrain> = emptyList(),
)
