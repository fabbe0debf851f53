/*
 * Turns a stream of invitation snapshots into InvitationsUi states. The two helpers are typed to
 * fit Flow.onStart and Flow.catch, giving Loading before the first snapshot and Error after a
 * failure.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamInvitationsSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold flow: every collect re-collects source and shows each snapshot as loaded invitation rows. */
internal class InvitationsMapFlow(private val source: Flow<TeamInvitationsSnapshot>) : Flow<InvitationsUi> {
    override suspend fun collect(collector: FlowCollector<InvitationsUi>) {
        // Each snapshot yields a fresh Loaded list built with toRow, which replaces the previous
        // one.
        source.collect { snapshot -> collector.emit(InvitationsUi.Loaded(snapshot.invitations.map { it.toRow() })) }
    }
}

/** An invitations observation starts as Loading. */
internal fun invitationsUiOnStart(): suspend FlowCollector<InvitationsUi>.() -> Unit =
    { emit(InvitationsUi.Loading) }

/** A failed invitations observation ends as Error. */
internal fun invitationsUiCatch(): suspend FlowCollector<InvitationsUi>.(Throwable) -> Unit =
    { emit(InvitationsUi.Error) }
