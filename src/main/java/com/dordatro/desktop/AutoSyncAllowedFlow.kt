/*
 * Wraps the gate-state flow as a Boolean flow: each collect subscribes to the source anew and maps
 * every state through AutoSyncAllowedCollector.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.autosync.AutoSyncGateState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoSyncAllowedFlow(
    private val gateFlow: Flow<AutoSyncGateState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        gateFlow.collect(AutoSyncAllowedCollector(downstream = collector))
    }
}
