package com.dordatro.desktop.features.settings

/** The whole UI model for the sync-devices screen. */
data class SyncDevicesUiState(
    val devices: List<DeviceRow> = emptyList(),
    val loading: Boolean = false,
    /** True once a load completed — distinguishes "no devices" from "not yet loaded". */
    val loaded: Boolean = false,
    /** Non-null while an SAS confirmation is in progress for an enrollment request. */
    val pendingReview: PendingApprovalUi? = null,
    /** Non-null while the revoke confirmation dialog is open. */
    val revokeConfirmDeviceId: String? = null,
    /** Progress of joining this device to sync. */
    val join: JoinUiState = JoinUiState(),
    val history: List<SecurityEventRow> = emptyList(),
    val conflicts: List<ConflictRow> = emptyList(),
    val notice: String? = null,
    val error: String? = null,
)
