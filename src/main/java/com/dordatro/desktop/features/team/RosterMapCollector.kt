/*
 * Feeds member snapshots into TeamMembersViewModel.Roster states. The collector wraps each
 * snapshot as Loaded for its downstream, and the two helpers, typed for Flow.onStart and
 * Flow.catch, add Loading first and Error on failure.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import kotlinx.coroutines.flow.FlowCollector

/** Hands each roster snapshot on as a loaded roster. */
internal class RosterMapCollector(
    private val downstream: FlowCollector<TeamMembersViewModel.Roster>,
) : FlowCollector<TeamMembersSnapshot> {
    override suspend fun emit(value: TeamMembersSnapshot) {
        // Emits on the downstream within the caller's coroutine, as flow collectors require.
        downstream.emit(TeamMembersViewModel.Roster.Loaded(value))
    }
}

/** A roster observation starts as Loading. */
internal fun rosterOnStart(): suspend FlowCollector<TeamMembersViewModel.Roster>.() -> Unit =
    { emit(TeamMembersViewModel.Roster.Loading) }

/** A failed roster observation ends as Error. */
internal fun rosterCatch(): suspend FlowCollector<TeamMembersViewModel.Roster>.(Throwable) -> Unit =
    { emit(TeamMembersViewModel.Roster.Error) }
