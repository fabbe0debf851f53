/*
 * Turns each list of latest-answer preview rows into a map from thread id to preview text and
 * hands it downstream.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.database.workspace.SelectLatestAnswerPreviews
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLatestAnswerPreviewsCollector(private val downstream: FlowCollector<Map<ChatThreadId, String>>) : FlowCollector<List<SelectLatestAnswerPreviews>> {
    override suspend fun emit(value: List<SelectLatestAnswerPreviews>) {
        // associate keeps the last row for a repeated thread_id, and a null preview becomes an
        // empty string.
        downstream.emit(
            value.associate { row ->
                ChatThreadId(row.thread_id) to (row.preview ?: "")
            },
        )
    }
}
