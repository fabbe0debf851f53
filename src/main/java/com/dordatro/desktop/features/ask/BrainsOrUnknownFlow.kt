/*
 * Re-exposes a flow of brain lists. Collecting it collects the upstream and hands each emitted
 * list to the caller's collector.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.brain.Brain
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the upstream brain lists and forwards them to the collector. */
class BrainsOrUnknownFlow(
    private val upstream: Flow<List<Brain>>,
) : Flow<List<Brain>> {
    override suspend fun collect(collector: FlowCollector<List<Brain>>) {
        upstream.collect(
            object : FlowCollector<List<Brain>> {
                override suspend fun emit(value: List<Brain>) {
                    // The list is passed on unchanged, so downstream sees the same lists in the
                    // same order as the upstream.
                    collector.emit(value)
                }
            },
        )
    }
}
