/*
 * Wraps a flow of preview rows so that collecting it runs the source through
 * ObserveLatestAnswerPreviewsCollector. It emits one thread-to-preview map per source list.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.database.workspace.SelectLatestAnswerPreviews
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLatestAnswerPreviewsFlow(
    private val source: Flow<List<SelectLatestAnswerPreviews>>,
) : Flow<Map<ChatThreadId, String>> {
    override suspend fun collect(collector: FlowCollector<Map<ChatThreadId, String>>) {
        source.collect(ObserveLatestAnswerPreviewsCollector(collector))
    }
}
