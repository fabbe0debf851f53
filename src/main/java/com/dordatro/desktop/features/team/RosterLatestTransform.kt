/*
 * Feeds a collector the organization's member stream, mapped to Roster values through
 * RosterMapFlow, with start and error handlers attached.
 */
package com.dordatro.desktop.features.team

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart

internal class RosterLatestTransform(private val model: TeamMembersViewModel) {
    suspend fun invoke(collector: FlowCollector<TeamMembersViewModel.Roster>, it: Int) {
        // emitAll returns only after the wrapped stream finishes.
        collector.emitAll(
            RosterMapFlow(model.repository.observeMembers(model.organizationId))
                .onStart(rosterOnStart())
                .catch(rosterCatch()),
        )
    }
}
