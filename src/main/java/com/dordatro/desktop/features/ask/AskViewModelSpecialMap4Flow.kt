/*
 * Turns an upstream LocalState flow into a flow of selectedThreadId values by wrapping each
 * collector in AskViewModelSpecialMap4Collector.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.ChatThreadId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AskViewModelSpecialMap4Flow(
    private val upstream: Flow<AskViewModel.LocalState>
) : Flow<ChatThreadId?> {
    override suspend fun collect(collector: FlowCollector<ChatThreadId?>) {
        // Every collect call collects upstream again.
        upstream.collect(AskViewModelSpecialMap4Collector(collector))
    }
}
