package com.dordatro.desktop

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call collects `$this_unsafeFlow` again; nothing is shared or cached.
 */
class AskViewModelMap3Flow(private val `$this_unsafeFlow`: Flow<Boolean>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        `$this_unsafeFlow`.collect(
            collector = AskViewModelMap3Collector(collector),
        )
    }
}
