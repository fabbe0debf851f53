package com.dordatro.desktop.app.announcements

import com.dordatro.desktop.ui.components.StatusKind

/** A queued announcement with an optional action and display duration. */
internal data class Announcement(
    val id: Long,
    val text: String,
    val kind: StatusKind,
    val action: AnnouncementAction? = null,
    val visibleSeconds: Int? = null,
)
