/*
 * Reduces local model state changes to bare Unit ticks, so collectors learn only that something
 * changed.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.ai.local.LocalModelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AskViewModelUnitFlow(
    private val flow: Flow<LocalModelState?>,
) : Flow<Unit> {

    override suspend fun collect(collector: FlowCollector<Unit>) {
        // Each collect subscribes upstream anew, and null states also produce a tick.
        flow.collect(AskViewModelUnitCollector<LocalModelState?>(collector))
    }
}
