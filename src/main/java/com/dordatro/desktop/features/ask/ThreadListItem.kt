package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatDayGroup
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import java.time.Instant

/**
 * One row in the threads rail: the thread's title, the brains it drew on, how
 * many sources it cited, when it was last updated, its day group and an
 * optional preview.
 */
data class ThreadListItem(
    val id: ChatThreadId,
    val title: String,
    val brainIds: List<BrainId> = emptyList(),
    val brainNames: List<String> = emptyList(),
    val citedSources: Int = 0,
    val updatedAt: Instant? = null,
    val group: ChatDayGroup = ChatDayGroup.EARLIER,
    val preview: String? = null,
)
