/*
 * Defines the actions the team overview screen can receive, such as a refresh request.
 */
package com.dordatro.desktop.features.team

sealed interface TeamOverviewAction {
    data object Refresh : TeamOverviewAction
}
