package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Announcement shown when indexing has finished.
 *
 * @property enabled Shows the announcement.
 * @property askButton Shows an ask button inside the announcement.
 * @property visibleSeconds How long the announcement stays visible, in seconds.
 */
@Serializable
data class IndexingFinishedAnnouncementConfig(
    val enabled: Boolean = true,
    val askButton: Boolean = true,
    val visibleSeconds: Int = 5,
)
