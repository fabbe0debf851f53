/*
 * Lists the closed set of routes the app can navigate to. Routes without arguments are singleton
 * objects. The brain detail, team, settings and locked-team routes are data classes that compare
 * equal by their arguments.
 */
package com.dordatro.desktop.app.navigation

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLockReason

/**
 * Every reachable primary route.
 */
sealed interface AppDestination {
    data object Home : AppDestination
    data object Ask : AppDestination
    data object Brains : AppDestination
    data class BrainDetail(val brainId: BrainId) : AppDestination
    /**
     * Two Team values with the same section are equal, so each section is a separate route.
     */
    data class Team(val section: TeamSection) : AppDestination
    data object TeamJoin : AppDestination
    data object TeamOwnerSetup : AppDestination
    data class Settings(val pane: SettingsPane) : AppDestination

    /** Route for a workspace that is locked, carrying the lock reason. */
    data class TeamLocked(
        val workspaceId: WorkspaceId,
        val reason: TeamLockReason,
    ) : AppDestination
}
