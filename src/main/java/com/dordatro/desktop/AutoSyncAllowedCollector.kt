/*
 * Maps each incoming gate state to a Boolean for the downstream collector: true only for Allowed,
 * false for every other state.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.autosync.AutoSyncGateState
import kotlinx.coroutines.flow.FlowCollector

internal class AutoSyncAllowedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<AutoSyncGateState> {
    override suspend fun emit(value: AutoSyncGateState) {
        downstream.emit(value == AutoSyncGateState.Allowed)
    }
}
