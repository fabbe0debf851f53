/*
 * Wraps a query flow of per-thread cited source counts. Each collect call collects the source
 * once, and every row list it emits becomes a map keyed by thread id before it is passed
 * downstream.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.database.workspace.SelectCitedSourceCountsByThread
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps raw `(thread_id, cited_sources)` rows to ids → count. */
class CitedSourceCountsFlow(
    private val source: Flow<List<SelectCitedSourceCountsByThread>>,
) : Flow<Map<ChatThreadId, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<ChatThreadId, Int>>) {
        source.collect(Collector(collector))
    }

    private class Collector(
        private val downstream: FlowCollector<Map<ChatThreadId, Int>>,
    ) : FlowCollector<List<SelectCitedSourceCountsByThread>> {
        override suspend fun emit(value: List<SelectCitedSourceCountsByThread>) {
            // If two rows share a thread id, the later row's count overwrites the earlier one in
            // the map.
            downstream.emit(value.associate { ChatThreadId(it.thread_id) to it.cited_sources.toInt() })
        }
    }
}
