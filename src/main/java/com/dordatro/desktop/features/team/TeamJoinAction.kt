/*
 * Lists every user input the Team join flow can send as a sealed set, so a `when` over them is
 * exhaustive; only Select and the two name changes carry a value.
 */
package com.dordatro.desktop.features.team

sealed interface TeamJoinAction {
    data object SignIn : TeamJoinAction
    data object Retry : TeamJoinAction
    data object Refresh : TeamJoinAction
    data class Select(val organizationId: String) : TeamJoinAction
    data class DeviceNameChanged(val value: String) : TeamJoinAction
    data class WorkspaceNameChanged(val value: String) : TeamJoinAction
    data object Register : TeamJoinAction
    data object Back : TeamJoinAction
    data object OpenWorkspace : TeamJoinAction
}
