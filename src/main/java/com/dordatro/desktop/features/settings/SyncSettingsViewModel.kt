package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.AccountDevice
import com.dordatro.desktop.core.billing.AccountDeviceState
import com.dordatro.desktop.core.billing.AccountDevices
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.domain.sync.SyncActivity
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.sync.RepairSyncUseCase
import com.dordatro.desktop.ui.Strings

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Only other devices that are syncing or joining sync must start over. A null view gives null, not
 * an empty list.
 */
fun startOverDevices(view: AccountDevices?): List<AccountDevice>? =
    view?.devices?.filter {
        !it.isSelf &&
            (it.state == AccountDeviceState.SYNCING || it.state == AccountDeviceState.JOINING_SYNC)
    }
/**
 * Confirming needs the acknowledgement and stays disabled while a start-over is running.
 */
fun startOverConfirmEnabled(prompt: StartOverPromptUi): Boolean = prompt.acknowledged && !prompt.inProgress
/**
 * An unknown status offers plans. Otherwise plans show unless the entitlement is paid at the
 * server's time, not the local clock.
 */
fun plansOfferedFor(status: PersonalAccountStatus?): Boolean =
    status == null || !status.entitlement.isPaidAt(status.serverTime)
fun syncSummaryLabel(state: SyncSettingsUiState): String =
    when (state.mode) {
        SyncMode.LOCAL_ONLY -> "Sync is off"
        SyncMode.ENABLING -> "Setting up sync\u2026"
        SyncMode.PAUSED -> "Sync paused"
        SyncMode.ENABLED -> enabledSummary(state)
    }
/**
 * The first match wins, so attention states beat retry, indexing beats syncing, and parked changes
 * beat the last-settled time.
 */
private fun enabledSummary(state: SyncSettingsUiState): String = when {
    state.activity == SyncActivity.NEEDS_ATTENTION &&
        state.lastError == SyncErrorCode.ENTITLEMENT_INACTIVE -> "Your plan needs attention"
    state.activity == SyncActivity.NEEDS_ATTENTION &&
        state.lastError == SyncErrorCode.DEVICE_IDENTITY_COPIED ->
        "This copy of Dordatro came from another computer. Set up sync again on this computer."
    state.activity == SyncActivity.NEEDS_ATTENTION -> "Sync stopped. Press Repair."
    // A connectivity failure while waiting to retry is shown as offline, not "stopped".
    state.activity == SyncActivity.WAITING_RETRY &&
        isConnectivityFailure(state.lastError) -> "Offline"
    state.activity == SyncActivity.WAITING_RETRY -> "Waiting to retry\u2026"
    // Synced documents are still being indexed.
    state.indexingRemote -> "Indexing synced documents"
    state.activity == SyncActivity.SYNCING -> "Syncing\u2026"
    state.parkedChatChanges + state.parkedDocuments > 0L ->
        Strings.syncWaitingForOtherDevice(state.parkedChatChanges, state.parkedDocuments)
    state.lastSettledAt != null ->
        Strings.syncUpToDateAt(shortTime(state.lastSettledAt))
    else -> "Up to date"
}
/**
 * Uses the system default zone and the locale's short time style, for example 3:07 PM.
 */
fun shortTime(at: Instant): String =
    DateTimeFormatter
        .ofLocalizedTime(FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(at)
fun repairReportText(report: RepairSyncUseCase.Report?): String =
    if (report == null || !report.finished) {
        "Repair could not finish. Try again in a minute; if it keeps happening, pause sync and " + "turn it on again."
    } else {
        Strings.syncRepairSent(report.sent)
    }
private fun isConnectivityFailure(code: SyncErrorCode?): Boolean =
    code == SyncErrorCode.NETWORK_UNAVAILABLE ||
        code == SyncErrorCode.SERVER_UNAVAILABLE
/**
 * True when sync is enabled and only waiting to retry because the network or
 * the server cannot be reached.
 */
fun syncIsOffline(state: SyncSettingsUiState): Boolean =
    state.mode == SyncMode.ENABLED &&
        state.activity == SyncActivity.WAITING_RETRY &&
        isConnectivityFailure(state.lastError)
