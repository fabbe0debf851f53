package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.domain.sync.SyncActivity
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.sync.EnablePersonalSyncStep
import java.time.Instant

/**
 * UI state of the sync settings panel.
 *
 * Plain data, so every state the panel can render can be built directly.
 */
data class SyncSettingsUiState(
    val mode: SyncMode = SyncMode.LOCAL_ONLY,
    val activity: SyncActivity? = null,
    val lastError: SyncErrorCode? = null,
    /** Remote content is still being indexed. */
    val indexingRemote: Boolean = false,
    /** Number of changes waiting in the outbox. */
    val pendingOutbox: Long = 0,
    /** Time sync last settled. */
    val lastSettledAt: Instant? = null,
    /** Chat changes currently held out of the outbox. */
    val parkedChatChanges: Long = 0,
    /** Documents currently held out of the outbox. */
    val parkedDocuments: Long = 0,
    /** Documents too large to be synced. */
    val tooLargeDocuments: Long = 0,
    val repairing: Boolean = false,
    val repairReport: String? = null,
    val registered: Boolean = false,
    val startAs: SyncStart = SyncStart.FIRST_DEVICE,
    /** Name of this device. */
    val deviceName: String = "",
    /** The device is being renamed. */
    val renamingDevice: Boolean = false,
    val recoveryAcknowledged: Boolean = false,
    val enabling: Boolean = false,
    /** Current step while [enabling]. */
    val enableStep: EnablePersonalSyncStep? = null,
    val error: String? = null,
    /** Non-null while the start-over prompt is showing. */
    val startOver: StartOverPromptUi? = null,
    /** State of the team identity row. */
    val teamIdentity: TeamIdentityUi = TeamIdentityUi(),
    /** Whether sync is included; null when not known. */
    val syncIncluded: Boolean? = null,
    /** Whether plans have been offered. */
    val plansOffered: Boolean = false,
)
