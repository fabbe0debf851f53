/*
 * Enumerates settings errors for blank key, failed save, unconfigured connection test and
 * activation; only ActivationFailed carries data, a string code.
 */
package com.dordatro.desktop.features.settings

sealed interface AiSettingsUiError {
    data object KeyBlank : AiSettingsUiError
    data object SaveFailed : AiSettingsUiError
    data object ConnectionTestNotConfigured : AiSettingsUiError
    data object ActivationSignInRequired : AiSettingsUiError
    data object ActivationDeviceConflict : AiSettingsUiError
    data object ActivationDeviceLimit : AiSettingsUiError
    data class ActivationFailed(val code: String) : AiSettingsUiError
}
