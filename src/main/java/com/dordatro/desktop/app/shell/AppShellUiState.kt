package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * The defaults describe the shell before any workspace loads: Home destination, no pinned brains,
 * blank workspace name and no workspace id.
 */
data class AppShellUiState(
    val destination: AppDestination = AppDestination.Home,
    val pinnedBrains: List<BrainNavItem> = emptyList(),
    val activeWorkspaceName: String = "",
    /** The workspaces listed under Settings ▸ Workspaces. */
    val workspaces: List<WorkspaceNavItem> = emptyList(),
    /** Whether the current workspace is a team workspace. */
    val activeWorkspaceIsTeam: Boolean = false,
    /** The current workspace id; null when there is none. */
    val activeWorkspaceId: WorkspaceId? = null,
    val chrome: ChromeState = ChromeState(),
)
