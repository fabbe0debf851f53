/*
 * Defines a closed set of actions: eight data classes each carry one new String value, and three
 * data objects carry no data. Because the interface is sealed, a `when` over it can cover every
 * case without an else branch.
 */
package com.dordatro.desktop.review

sealed interface TeamRecoveryReviewAction {
    /**
     * Each Changed variant wraps the whole String as given; nothing here trims or checks it, so an
     * empty value is still a valid action.
     */
    data class ServerUrlChanged(
        val value: String,
    ) : TeamRecoveryReviewAction

    data class WorkosClientIdChanged(
        val value: String,
    ) : TeamRecoveryReviewAction

    data class AuthorizationEndpointChanged(
        val value: String,
    ) : TeamRecoveryReviewAction

    data class TokenEndpointChanged(
        val value: String,
    ) : TeamRecoveryReviewAction

    data class LogoutEndpointChanged(
        val value: String,
    ) : TeamRecoveryReviewAction

    data class WorkosOrganizationChanged(
        val value: String,
    ) : TeamRecoveryReviewAction

    data class DeviceDisplayNameChanged(
        val value: String,
    ) : TeamRecoveryReviewAction

    data class ProviderEnvironmentChanged(
        val value: String,
    ) : TeamRecoveryReviewAction

    /**
     * Data objects are singletons with generated equals and toString, so these actions compare
     * equal by identity alone.
     */
    data object Connect : TeamRecoveryReviewAction

    data object OpenFirstOwnerSetup : TeamRecoveryReviewAction

    data object CloseFirstOwnerSetup : TeamRecoveryReviewAction
}
