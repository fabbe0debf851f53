/*
 * Backs the sync settings screen with one MutableStateFlow of SyncSettingsUiState, written both by
 * the view model's actions and by small collector classes that mirror coordinator state, remote
 * indexing phases, the account snapshot and the auth session. Sync components are built once,
 * cached, and each action that needs them returns early until they exist. Field edits update state
 * at once, while enable, repair, pause, resume, sync-now and start-over run as coroutines in the
 * supplied scope. The top-level functions derive labels, flags and device lists from that state.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.billing.AccountDevice
import com.dordatro.desktop.core.billing.AccountDeviceState
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.billing.AccountDevices
import com.dordatro.desktop.core.billing.PersonalAccountService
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
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.SyncComponents
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.platform.LocalDeviceDefaults
import com.dordatro.desktop.core.sync.StartSyncOverUseCase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Returns null when no device list is known; otherwise keeps other devices that are syncing or
 * joining sync. Example: self SYNCING, a laptop JOINING_SYNC and a third device in any other state
 * yield just the laptop.
 */
fun startOverDevices(view: AccountDevices?): List<AccountDevice>? =
    view?.devices?.filter {
        !it.isSelf &&
            (it.state == AccountDeviceState.SYNCING || it.state == AccountDeviceState.JOINING_SYNC)
    }
/**
 * Confirm stays disabled until the risk is acknowledged and while a start-over is already running,
 * the same test startOver applies before acting.
 */
fun startOverConfirmEnabled(prompt: StartOverPromptUi): Boolean = prompt.acknowledged && !prompt.inProgress
/**
 * A null status offers plans; otherwise plans are offered unless the entitlement is paid at the
 * server's reported time rather than the local clock.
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
 * Branches are tried top to bottom and the first match wins, so errors outrank retrying, retrying
 * outranks indexing, and indexing outranks syncing. Example: SYNCING with indexingRemote true
 * shows the indexing label.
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
    // The two parked counts are summed only for this test; 2 chat changes and 0 documents gives 2,
    // so the waiting-for-other-device text is chosen.
    state.parkedChatChanges + state.parkedDocuments > 0L ->
        Strings.syncWaitingForOtherDevice(state.parkedChatChanges, state.parkedDocuments)
    state.lastSettledAt != null ->
        Strings.syncUpToDateAt(shortTime(state.lastSettledAt))
    else -> "Up to date"
}
/**
 * Uses the short localized time style in the system default zone, so the same Instant can read
 * differently on machines in different zones.
 */
fun shortTime(at: Instant): String =
    DateTimeFormatter
        .ofLocalizedTime(FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(at)
/**
 * A missing report, which repair produces when the call fails, and a report not marked finished
 * both get the retry advice; only a finished report shows the sent count.
 */
fun repairReportText(report: RepairSyncUseCase.Report?): String =
    if (report == null || !report.finished) {
        "Repair could not finish. Try again in a minute; if it keeps happening, pause sync and " + "turn it on again."
    } else {
        Strings.syncRepairSent(report.sent)
    }
/**
 * Shared by enabledSummary and syncIsOffline so the Offline label and the offline flag agree; a
 * null code is not a connectivity failure.
 */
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

/**
 * Sync settings screen state. Owns the sync components for the open workspace,
 * tracks the UI through setup, and runs the enable / repair / pause / resume /
 * start-over actions.
 */
internal class SyncSettingsViewModel(
    private val scope: CoroutineScope,
    private val dependencies: AppDependencies,
    private val workspaceId: WorkspaceId,
    defaultDeviceName: String = defaultHostName(),
) {
    // Internal so the collector classes in this package can write it; every write goes through
    // update, which keeps read-modify-write atomic across concurrent coroutines.
    internal val state = MutableStateFlow(
        SyncSettingsUiState(
            deviceName = defaultDeviceName,
        ),
    )
    val uiState: StateFlow<SyncSettingsUiState> = state

    // Set by obtainComponents at the start of load and reused afterwards; actions that run before
    // then find null and return without effect.
    private var components: SyncComponents? = null

    init {
        scope.launch { load() }
        // Reflect remote document activity in the UI state.
        scope.launch { dependencies.remoteDocumentActivity.phases.collect(PhasesCollector(this@SyncSettingsViewModel)) }
        observePlan()
        // Without an identity source the team block shows signed out.
        val identity = dependencies.accountIdentityState
        if (identity != null) {
            scope.launch { observeIdentity(identity) }
        } else {
            state.update { it.copy(teamIdentity = TeamIdentityUi(signedIn = false)) }
        }
    }

    fun onAction(action: SyncSettingsAction) {
        when (action) {
            is SyncSettingsAction.StartAsChanged -> state.update { it.copy(startAs = action.value) }
            SyncSettingsAction.RenameDeviceClicked -> state.update { it.copy(renamingDevice = true) }
            is SyncSettingsAction.DeviceNameChanged -> state.update { it.copy(deviceName = action.value) }
            is SyncSettingsAction.RecoveryAcknowledgedChanged ->
                state.update { it.copy(recoveryAcknowledged = action.value) }
            SyncSettingsAction.EnableClicked -> scope.launch { enable() }
            SyncSettingsAction.SyncNowClicked -> scope.launch { components?.coordinator?.syncNow() }
            SyncSettingsAction.RepairClicked -> scope.launch { repair() }
            SyncSettingsAction.PauseClicked -> scope.launch { pause() }
            SyncSettingsAction.ResumeClicked -> scope.launch { resume() }
            is SyncSettingsAction.StartOverAcknowledgedChanged ->
                state.update { it.copy(startOver = it.startOver?.copy(acknowledged = action.value)) }
            SyncSettingsAction.StartOverConfirmed -> scope.launch { startOver() }
            // Cancelling is ignored while a start-over is in progress, so the prompt cannot vanish
            // mid-run; otherwise it closes the prompt and clears any screen error.
            SyncSettingsAction.StartOverCancelled -> state.update {
                if (it.startOver?.inProgress != true) it.copy(startOver = null, error = null) else it
            }
        }
    }

    /**
     * Observes the plan state; the plan is refreshed on open only when an
     * account is signed in.
     */
    private fun observePlan() {
        val account = dependencies.personalAccount
        scope.launch { observePlanUpdates(account) }
        // Observation is launched regardless of sign-in, while the refresh runs only when the
        // account reports a signed-in subject.
        if (account.signedInSubject() != null) scope.launch { PlanRefresher(account).refresh() }
    }

    /**
     * Builds the sync components, starts the coordinator and observes it.
     */
    private suspend fun load() {
        // Reuses cached components if present; the coordinator is started before its state stream
        // is mirrored into the UI.
        val built = obtainComponents()
        built.coordinator.start()
        observeCoordinator(built)
    }

    // Builds components for this workspace on first call and caches them; the registration check
    // runs in its own coroutine so building does not wait for it, and any failure there counts as
    // not registered.
    private fun obtainComponents(): SyncComponents =
        components ?: dependencies.syncComponents(workspaceId, scope, dependencies.controlPlaneUrl())
            .also { built ->
                components = built
                scope.launch {
                    val registered = runCatching { built.deviceAccess.registrar.isRegistered() }
                        .getOrDefault(false)
                    state.update { it.copy(registered = registered) }
                }
            }

    private fun observeCoordinator(built: SyncComponents) {
        scope.launch { observeCoordinatorUpdates(built) }
    }

    private suspend fun observeCoordinatorUpdates(built: SyncComponents) = CoordinatorObserver(built, this).observe()

    private suspend fun observeIdentity(identity: StateFlow<AuthSessionState>) = SessionObserver(identity, this).observe()

    private suspend fun observePlanUpdates(account: PersonalAccountService) = PlanObserver(account, this).observe()

    /**
     * Runs the enable use case, reporting each setup step; an account that is
     * already enabled opens the start-over prompt.
     */
    private suspend fun enable() {
        val built = components ?: return
        // Name and acknowledgement are read once here, so edits made while enabling runs do not
        // affect this attempt.
        val current = state.value
        state.update { it.copy(enabling = true, error = null, enableStep = null) }
        try {
            // The trailing lambda receives each setup step and mirrors it into enableStep for the
            // progress display.
            built.enablePersonalSync.enable(
                deviceDisplayName = current.deviceName.trim(),
                recoveryAcknowledged = current.recoveryAcknowledged,
            ) { step -> state.update { it.copy(enableStep = step) } }
            built.gate.refresh()
            built.coordinator.start()
            state.update { it.copy(enabling = false, registered = true, enableStep = null) }
        } catch (e: SyncException) {
            // An account that already has sync opens the start-over prompt instead of showing an
            // error; enabling and the step are reset inside openStartOverPrompt.
            if (e.code == SyncErrorCode.SYNC_ALREADY_ENABLED) {
                openStartOverPrompt(built)
            } else {
                state.update { it.copy(enabling = false, error = errorMessage(e.code), enableStep = null) }
            }
        } catch (e: AccountException) {
            state.update {
                it.copy(enabling = false, error = accountErrorMessage(e.code), enableStep = null)
            }
        } catch (_: IllegalArgumentException) {
            state.update { it.copy(enabling = false, error = "Give this computer a name first.", enableStep = null) }
        } catch (_: IllegalStateException) {
            state.update {
                it.copy(
                    enabling = false,
                    error = "Sync cannot start from the state this computer is in. Reopen Settings and try again.",
                    enableStep = null,
                )
            }
        }
    }

    /**
     * Opens the start-over confirmation after a refused enable and lists the
     * account's devices; an account failure passes no devices.
     */
    private suspend fun openStartOverPrompt(built: SyncComponents) {
        // The prompt opens first, with no device list, so the user sees it before the device
        // lookup finishes.
        state.update {
            it.copy(enabling = false, enableStep = null, error = null, startOver = StartOverPromptUi())
        }
        val registrar = built.deviceAccess.registrar
        // Cancellation is rethrown so cancelling the scope still stops this coroutine; only
        // AccountException becomes a null list, which startOverDevices keeps as null.
        val devices: AccountDevices? = try {
            dependencies.personalAccount.refreshDevices(
                registrar.localDeviceId(),
                registrar.current()?.personalIdentityId,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: AccountException) {
            null
        }
        // Copying through it.startOver leaves the prompt closed if the user cancelled while
        // devices were loading.
        state.update { it.copy(startOver = it.startOver?.copy(devices = startOverDevices(devices))) }
    }

    /**
     * Runs the confirmed start-over and reports its outcome in the prompt or
     * in the error message.
     */
    private suspend fun startOver() {
        val built = components ?: return
        val prompt = state.value.startOver ?: return
        // Re-checks the confirm button's rule, so a repeated confirm or one without
        // acknowledgement does nothing.
        if (!startOverConfirmEnabled(prompt)) return
        val current = state.value
        // Marking the prompt inProgress blocks both cancel and another confirm until an outcome
        // arrives; the prompt's previous error is cleared.
        state.update { it.copy(enableStep = null, startOver = prompt.copy(inProgress = true, error = null)) }
        val outcome = try {
            built.startSyncOver.startOver(
                deviceDisplayName = current.deviceName.trim(),
                recoveryAcknowledged = current.recoveryAcknowledged,
                onProgress = { step -> state.update { it.copy(enableStep = step) } },
            )
        } catch (_: IllegalArgumentException) {
            // A rejected device name is reported as a refusal.
            StartSyncOverUseCase.Outcome.RefusedBeforeChange(IllegalStateException("Give this computer a name first."))
        } catch (_: IllegalStateException) {
            // failureMessage gives a cause without a message the state sentence.
            StartSyncOverUseCase.Outcome.RefusedBeforeChange(IllegalStateException())
        }
        // Done closes the prompt and restarts sync; RefusedBeforeChange keeps the prompt open with
        // its error so the user can retry; FailedAfterChange closes it and shows the error on the
        // screen.
        when (outcome) {
            is StartSyncOverUseCase.Outcome.Done -> {
                built.gate.refresh()
                built.coordinator.start()
                observeCoordinator(built)
                state.update {
                    it.copy(
                        registered = true,
                        enableStep = null,
                        error = null,
                        startOver = null,
                    )
                }
            }
            is StartSyncOverUseCase.Outcome.RefusedBeforeChange -> state.update {
                it.copy(
                    enableStep = null,
                    startOver = it.startOver?.copy(
                        inProgress = false,
                        error = Strings.syncStartOverRefused(failureMessage(outcome.cause)),
                    ),
                )
            }
            is StartSyncOverUseCase.Outcome.FailedAfterChange -> state.update {
                it.copy(
                    enableStep = null,
                    startOver = null,
                    error = failureMessage(outcome.cause),
                )
            }
        }
    }

    /**
     * Maps a start-over failure to user-facing text.
     */
    private fun failureMessage(cause: Exception): String = when (cause) {
        is SyncException -> errorMessage(cause.code)
        is AccountException -> accountErrorMessage(cause.code)
        else -> cause.message ?: "Sync cannot start from the state this computer is in. Reopen Settings and try again."
    }

    private suspend fun repair() {
        val built = components ?: return
        // The repairing flag keeps a second click from starting another repair while one is
        // running.
        if (state.value.repairing) return
        state.update { it.copy(repairing = true, repairReport = null) }
        // Any failure other than cancellation becomes a null report, which repairReportText turns
        // into the retry advice.
        val report = try {
            built.repairSync.repair()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            null
        }
        state.update { it.copy(repairing = false, repairReport = repairReportText(report)) }
    }

    private suspend fun pause() {
        val built = components ?: return
        // The mode is persisted before the gate refresh and coordinator stop, and only then
        // mirrored into the UI with activity cleared, so no stale activity shows while paused.
        built.profileRepository.setMode(SyncMode.PAUSED)
        built.gate.refresh()
        built.coordinator.stop()
        state.update { it.copy(mode = SyncMode.PAUSED, activity = null) }
    }

    private suspend fun resume() {
        val built = components ?: return
        // Resume writes ENABLED but leaves the UI mode untouched; that field changes only when
        // SyncStateCollector copies a coordinator state.
        built.profileRepository.setMode(SyncMode.ENABLED)
        built.gate.refresh()
        built.coordinator.start()
        observeCoordinator(built)
        built.coordinator.syncNow()
    }

    private fun errorMessage(code: SyncErrorCode): String = Strings.syncErrorText(code)

    private fun accountErrorMessage(code: AccountErrorCode): String = Strings.accountErrorText(code)

    private companion object {
        // Supplies the constructor's default device name, passing "My Computer" to
        // deviceNameIfKnown.
        fun defaultHostName(): String = LocalDeviceDefaults.deviceNameIfKnown("My Computer")
    }
}
