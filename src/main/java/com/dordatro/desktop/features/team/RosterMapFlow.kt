/*
 * Turns member snapshots into Roster values by collecting the source through a RosterMapCollector
 * around the downstream collector; each collection re-collects the source.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RosterMapFlow(private val source: Flow<TeamMembersSnapshot>) : Flow<TeamMembersViewModel.Roster> {
    override suspend fun collect(collector: FlowCollector<TeamMembersViewModel.Roster>) {
        source.collect(RosterMapCollector(collector))
    }
}
