/*
 * Turns the shell's five observed inputs into one AppShellUiState snapshot; AppShellViewModel
 * passes this function to combine, so a fresh snapshot is built whenever any input emits.
 */
package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.core.domain.workspace.Workspace
import com.dordatro.desktop.core.domain.workspace.WorkspaceType

/**
 * Each workspace row is flagged active and team by comparing its id and type with the active
 * workspace.
 */
internal fun buildAppShellUiState(
    current: AppDestination,
    pinnedBrains: List<BrainNavItem>,
    active: Workspace,
    workspaces: List<Workspace>,
    chrome: ChromeState,
): AppShellUiState = AppShellUiState(
    destination = current,
    pinnedBrains = pinnedBrains,
    activeWorkspaceName = active.displayName,
    workspaces = workspaces.map { WorkspaceNavItem(it.id, it.displayName, it.id == active.id, it.type == WorkspaceType.TEAM) },
    activeWorkspaceIsTeam = active.type == WorkspaceType.TEAM,
    activeWorkspaceId = active.id,
    chrome = chrome,
)
