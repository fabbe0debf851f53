package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatThread
import com.dordatro.desktop.core.domain.ids.ChatThreadId

/**
 * Bundles the thread list, per-thread citation counts and thread previews into a single [Triple].
 */
private class ThreadsWithCitedAndPreviews {
    /**
     * Inputs pass through unchanged; the Triple keeps their order: threads, citation counts, then
     * previews.
     */
    operator fun invoke(
        pair: Pair<List<ChatThread>, Map<ChatThreadId, Int>>,
        previews: Map<ChatThreadId, String>,
    ): Triple<List<ChatThread>, Map<ChatThreadId, Int>, Map<ChatThreadId, String>> =
        Triple(pair.first, pair.second, previews)
}
