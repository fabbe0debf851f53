/*
 * Maps each AskViewModel.LocalState emitted upstream to its selectedThreadId and passes it to the
 * downstream collector.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.ChatThreadId

import kotlinx.coroutines.flow.FlowCollector

class AskViewModelSpecialMap4Collector(
    private val downstream: FlowCollector<ChatThreadId?>
) : FlowCollector<AskViewModel.LocalState> {
    override suspend fun emit(value: AskViewModel.LocalState) {
        val transform = { state: AskViewModel.LocalState -> state.selectedThreadId }
        // A null selection is forwarded as null, not skipped.
        downstream.emit(
            transform(value)
        )
    }
}
