/*
 * Defines the closed set of actions for the team owner setup flow, so a `when` over them can be
 * exhaustive.
 */
package com.dordatro.desktop.features.team

sealed interface TeamOwnerSetupAction {
    data object SignIn : TeamOwnerSetupAction

    data object Retry : TeamOwnerSetupAction

    data object CreateTeam : TeamOwnerSetupAction

    data object ManageBilling : TeamOwnerSetupAction

    data object ContactSupport : TeamOwnerSetupAction

    /**
     * Carries the id of the chosen organization, so equal ids give equal actions.
     */
    data class Select(val organizationId: String) : TeamOwnerSetupAction

    data object Continue : TeamOwnerSetupAction

    data object Back : TeamOwnerSetupAction

    data object SavePackage : TeamOwnerSetupAction

    data object ToggleCodeVisibility : TeamOwnerSetupAction

    /**
     * Carries the new acceptance value rather than toggling, so repeated events do not flip the
     * state.
     */
    data class AcknowledgementChanged(val accepted: Boolean) : TeamOwnerSetupAction

    data object Complete : TeamOwnerSetupAction

    data object OpenWorkspace : TeamOwnerSetupAction
}
