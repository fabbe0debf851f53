/*
 * Defines the fixed set of actions on the sync settings screen: data classes carry a changed field
 * value, and data objects signal button clicks or dialog choices.
 */
package com.dordatro.desktop.features.settings

/**
 * Being sealed, a when over these actions can cover every case without an else branch.
 */
internal sealed interface SyncSettingsAction {
    data class StartAsChanged(val value: SyncStart) : SyncSettingsAction
    data object RenameDeviceClicked : SyncSettingsAction
    data class DeviceNameChanged(val value: String) : SyncSettingsAction
    data class RecoveryAcknowledgedChanged(val value: Boolean) : SyncSettingsAction
    data object EnableClicked : SyncSettingsAction
    data object SyncNowClicked : SyncSettingsAction
    data object RepairClicked : SyncSettingsAction
    data object PauseClicked : SyncSettingsAction
    data object ResumeClicked : SyncSettingsAction
    /**
     * Carries the start-over acknowledgement toggle, separate from the confirm and cancel actions
     * below.
     */
    data class StartOverAcknowledgedChanged(val value: Boolean) : SyncSettingsAction
    data object StartOverConfirmed : SyncSettingsAction
    data object StartOverCancelled : SyncSettingsAction
}
