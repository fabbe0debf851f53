package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/** One sidebar row: a workspace id, its name and an active flag. */
data class WorkspaceNavItem(
    val id: WorkspaceId,
    val name: String,
    val active: Boolean,
    /** Whether the workspace is a team workspace. */
    val team: Boolean = false,
)
