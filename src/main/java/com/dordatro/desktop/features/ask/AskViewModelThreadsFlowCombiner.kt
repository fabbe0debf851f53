/*
 * Joins a thread list and a map of Int values keyed by ChatThreadId into one Pair, as a
 * two-argument suspend function.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.ids.ChatThreadId

internal class AskViewModelThreadsFlowCombiner : suspend (List<ChatThread>, Map<ChatThreadId, Int>) -> Pair<List<ChatThread>, Map<ChatThreadId, Int>> {
    override suspend fun invoke(
        threads: List<ChatThread>,
        counts: Map<ChatThreadId, Int>
    ): Pair<List<ChatThread>, Map<ChatThreadId, Int>> {
        // Nothing is filtered: threads missing from counts stay in the list, and keys for absent
        // threads stay in the map.
        return threads to counts
    }
}
