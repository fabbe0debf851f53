package com.dordatro.desktop.features.settings

/**
 * Every user intent the sync screen can express.
 */
sealed interface SyncDevicesAction {
    /** The Sync section was opened. */
    data object Opened : SyncDevicesAction

    /** Refresh the devices + history + conflicts. */
    data object RefreshClicked : SyncDevicesAction

    /** Open the SAS-confirmation screen for a pending approval request. */
    data class ReviewClicked(val enrollmentId: String) : SyncDevicesAction

    /** The two SAS codes matched. */
    data object SasMatchConfirmed : SyncDevicesAction

    /** The SAS codes did not match. */
    data object SasRejected : SyncDevicesAction

    /** Ask to revoke a device — opens a confirmation. */
    data class RevokeClicked(val deviceId: String) : SyncDevicesAction

    /** Confirm the revoke. */
    data object RevokeConfirmed : SyncDevicesAction

    /** Cancel the revoke confirmation. */
    data object RevokeCancelled : SyncDevicesAction

    /** Join Personal Sync with this device, once the recovery phrase has been acknowledged. */
    data class JoinClicked(val deviceName: String, val recoveryAcknowledged: Boolean) : SyncDevicesAction

    /** Dismiss a conflict notification. */
    data class ConflictDismissed(val id: String) : SyncDevicesAction
}
