package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AiRoute

/**
 * Sealed, so a when over actions with no else branch must list every subtype; adding one makes
 * each such when fail to compile until it is handled.
 */
sealed interface AiSettingsAction {
    data class BaseUrlChanged(val value: String) : AiSettingsAction
    data class ModelChanged(val value: String) : AiSettingsAction
    data class ApiKeyInputChanged(val value: String) : AiSettingsAction
    /**
     * Carries no values, so the endpoint that gets saved must come from state held elsewhere, not
     * from this object.
     */
    data object SaveEndpointClicked : AiSettingsAction
    data object SaveKeyClicked : AiSettingsAction
    data object ClearKeyClicked : AiSettingsAction
    data object NoticeDismissed : AiSettingsAction

    // AI routing.
    data class RouteChanged(val route: AiRoute) : AiSettingsAction
    data class ActivationDeviceNameChanged(val value: String) : AiSettingsAction
    data object ActivateDordatroAi : AiSettingsAction
    data object RefreshUsage : AiSettingsAction
    /** The settings screen was shown. */
    data object ScreenOpened : AiSettingsAction
    /** Cloud PII protection toggle. */
    data class CloudPiiProtectionChanged(val enabled: Boolean) : AiSettingsAction
    /**
     * Carries the target setting rather than a toggle, so handling the same action twice leaves
     * the same result.
     */
    data class DoubleCheckChanged(val enabled: Boolean) : AiSettingsAction

    data object TestConnectionClicked : AiSettingsAction
    /**
     * Nothing here checks the id, so empty or unknown ids reach the handler unchanged.
     */
    data class ProviderChosen(val id: String) : AiSettingsAction
    /** Open the key console. */
    data object OpenKeyConsoleClicked : AiSettingsAction
    /** Toggle inline citations. */
    data class InlineCitationsChanged(val enabled: Boolean) : AiSettingsAction
    /** Refresh the model list. */
    data object RefreshModelsClicked : AiSettingsAction
    /** Filter the model picker list. */
    data class ModelFilterChanged(val value: String) : AiSettingsAction
    /** Pick a model for the own-key provider. */
    data class OwnKeyModelChosen(val id: String) : AiSettingsAction
    /** Cancel the own-key editor. */
    data object OwnKeyCancelClicked : AiSettingsAction

    /** Open the custom endpoint panel. */
    data object CustomEndpointOpened : AiSettingsAction

    /** Close the custom endpoint panel. */
    data object CustomEndpointClosed : AiSettingsAction

    /** Switch to a connected account. */
    data class AccountChosen(val id: String) : AiSettingsAction

    /** A provider was connected. */
    data class ProviderConnected(val id: String) : AiSettingsAction

    /** A provider was disconnected. */
    data class ProviderDisconnected(val id: String) : AiSettingsAction

    /** The local-model download was confirmed. */
    data object LocalDownloadConfirmed : AiSettingsAction

    /** The local-model download was declined. */
    data object LocalDownloadDeclined : AiSettingsAction

    /** Cancel an in-progress local download. */
    data object LocalCancelClicked : AiSettingsAction

    /** Retry the local download. */
    data object LocalRetryClicked : AiSettingsAction

    /** Set up the local model again. */
    data object LocalSetUpAgainClicked : AiSettingsAction

    /** Choose a local model; id may be null. */
    data class LocalModelChosen(val id: String?) : AiSettingsAction
}
