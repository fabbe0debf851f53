package com.dordatro.desktop.features.settings

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.SyncComponents
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.sync.ApproveDeviceUseCase
import com.dordatro.desktop.core.sync.JoinPersonalSyncUseCase
import com.dordatro.desktop.core.sync.retryWhileKeyWrapsInFlight
import com.dordatro.desktop.ui.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.dordatro.desktop.core.network.sync.DeviceListEntryDto
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Owns the Settings sync-devices flow: the device list, existing-device approval with SAS, revocation,
 * joining a new device via [JoinPersonalSyncUseCase], and the security history and conflict review panels.
 * Approval is only sent after the user confirms that the SAS matches.
 */
class SyncDevicesViewModel(
    private val scope: CoroutineScope,
    private val dependencies: AppDependencies,
    private val workspaceId: WorkspaceId,
) {
    private val state = MutableStateFlow(SyncDevicesUiState())
    val uiState: StateFlow<SyncDevicesUiState> = state

    // The enrollment described by the SAS currently on screen, plus the listed devices' names so history rows
    // can show which device an event concerns. Approve/reject reuse [pending] so identity is locked after SAS.
    private var pending: ApproveDeviceUseCase.PendingDevice? = null
    private var deviceNames: Map<String, String> = emptyMap()

    fun onAction(action: SyncDevicesAction) {
        when (action) {
            // Opening refreshes only when no refresh is already loading, so reopening the screen
            // does not stack up duplicate loads. An explicit refresh click always runs.
            SyncDevicesAction.Opened -> if (!state.value.loading) scope.launch { refresh() }
            SyncDevicesAction.RefreshClicked -> scope.launch { refresh() }
            is SyncDevicesAction.ReviewClicked -> scope.launch { review(action.enrollmentId) }
            SyncDevicesAction.SasMatchConfirmed -> scope.launch { approve() }
            SyncDevicesAction.SasRejected -> scope.launch { reject() }
            is SyncDevicesAction.RevokeClicked ->
                state.update { it.copy(revokeConfirmDeviceId = action.deviceId, notice = null) }
            SyncDevicesAction.RevokeConfirmed -> scope.launch { revoke() }
            SyncDevicesAction.RevokeCancelled -> state.update { it.copy(revokeConfirmDeviceId = null) }
            is SyncDevicesAction.JoinClicked -> scope.launch { join(action.deviceName, action.recoveryAcknowledged) }
            is SyncDevicesAction.ConflictDismissed -> scope.launch { dismissConflict(action.id) }
        }
    }

    // Sync components are resolved per action for this workspace and the current control-plane URL.
    private fun cp(): SyncComponents = dependencies.syncComponents(workspaceId, scope, dependencies.controlPlaneUrl())

    private suspend fun refresh() {
        // Components are resolved before loading is set, so a refresh uses the control-plane URL
        // current when it starts.
        val cp = cp()
        state.update { it.copy(loading = true, error = null) }
        try {
            cp.peerDirectory.refresh()
            val active = cp.controlClient.listDevices(cp.sessionProvider.accessToken()).devices.map {
                DeviceRow(
                    deviceId = it.deviceId,
                    displayName = it.displayName,
                    platform = it.platform,
                    state = deviceRowState(it),
                    isSelf = it.isSelf,
                    enrollmentId = it.enrollmentId,
                )
            }
            // Names are keyed by device id string, the form the history events carry.
            deviceNames = active.associate { it.deviceId to it.displayName }
            state.update {
                it.copy(devices = devicesShown(active), loading = false, loaded = true)
            }
        } catch (e: SyncException) {
            state.update { it.copy(loading = false, error = e.syncErrorText()) }
        }
        // This runs even when the device list failed. History rows then use the device names from
        // the last successful refresh.
        refreshHistoryAndConflicts(cp)
    }

    // Security history + conflict review. A sync failure while refreshing the history is ignored, so the
    // panels show the last stored events without disturbing the device list above.
    private suspend fun refreshHistoryAndConflicts(cp: SyncComponents) {
        try {
            cp.securityHistory.refresh()
        } catch (e: SyncException) {
        }
        // A history row names its target device, or the actor device if there is no target. An id
        // missing from the last device list shows as "Unknown device". A row with neither id has
        // no name.
        val names = deviceNames
        val history = cp.securityHistory.recent().map { event ->
            SecurityEventRow(
                seq = event.seq,
                label = securityEventLabel(event.eventType),
                deviceName = (event.targetDeviceId ?: event.actorDeviceId)?.let { names[it] ?: "Unknown device" },
                timeText = formatEventTime(event.createdAt),
            )
        }
        val conflicts = cp.conflictReview.list().map { c ->
            ConflictRow(
                id = c.id,
                what = conflictFieldLabel(c.entityType, c.field),
                losingValue = c.losingValue,
                timeText = formatEventTime(c.createdAt),
            )
        }
        state.update { it.copy(history = history, conflicts = conflicts) }
    }

    private suspend fun dismissConflict(id: String) {
        cp().conflictReview.dismiss(id)
        // The row is removed locally only after dismiss returns. If dismiss throws, the conflict
        // stays listed.
        state.update { it.copy(conflicts = it.conflicts.filterNot { c -> c.id == id }) }
    }

    private suspend fun review(enrollmentId: String) {
        val cp = cp()
        try {
            val p = cp.approveDevice.fetchPending(enrollmentId)
            // A later review replaces the locked device. Approve always acts on the last device
            // whose SAS was shown.
            pending = p
            state.update {
                it.copy(pendingReview = PendingApprovalUi(enrollmentId, p.displayName, p.platform, p.sasWords))
            }
        } catch (e: SyncException) {
            state.update { it.copy(error = e.syncErrorText()) }
        } catch (e: IllegalStateException) {
            // The enrollment is no longer pending — ask for a refresh rather than crash.
            state.update { it.copy(error = "That device is no longer waiting for approval. Refresh the list.") }
        }
    }

    private suspend fun approve() {
        val cp = cp()
        // Without a reviewed device there is nothing to approve, so a stray confirm does nothing.
        val p = pending ?: return
        try {
            cp.approveDevice.approve(p)
            // The pending device is cleared only after approve succeeds. On a failure the SAS
            // stays on screen and the same confirmed identity can be retried.
            pending = null
            state.update { it.copy(pendingReview = null) }
            refresh()
        } catch (e: SyncException) {
            state.update { it.copy(error = e.syncErrorText()) }
        }
    }

    private suspend fun reject() {
        val cp = cp()
        val p = pending ?: return
        try {
            cp.approveDevice.reject(p.enrollmentId)
        } catch (e: SyncException) {
            state.update { it.copy(error = e.syncErrorText()) }
        }
        // Unlike approve, a reject clears the prompt even when the reject call failed. The list
        // refresh then shows whatever state the enrollment is really in.
        pending = null
        state.update { it.copy(pendingReview = null) }
        refresh()
    }

    private suspend fun revoke() {
        val cp = cp()
        val target = state.value.revokeConfirmDeviceId ?: return
        // The confirm dialog closes before the network call. A second confirm then finds no target
        // and returns early.
        state.update { it.copy(revokeConfirmDeviceId = null) }
        try {
            cp.revokeDevice.revoke(DeviceId(target))
            // Tell the user about the key rotation that follows a revoke.
            state.update {
                it.copy(notice = "Device revoked. Keys were rotated for the remaining devices.")
            }
            refresh()
        } catch (e: SyncException) {
            state.update { it.copy(error = e.syncErrorText()) }
        }
    }

    private suspend fun join(deviceName: String, recoveryAcknowledged: Boolean) {
        val cp = cp()
        // Messages from any earlier join or error are cleared so they do not linger beside the new
        // attempt.
        state.update { it.copy(join = it.join.copy(inProgress = true, notice = null), error = null) }
        try {
            // The name is trimmed before use. An IllegalArgumentException raised during the join
            // is shown as a missing-name message.
            when (val start = cp.joinPersonalSync.begin(deviceName.trim(), recoveryAcknowledged)) {
                is JoinPersonalSyncUseCase.Started -> {
                    // The SAS words stay on screen while the enrollment is polled, so the user can
                    // compare them on the approving device.
                    state.update { it.copy(join = it.join.copy(sasWords = start.sasWords, waiting = true)) }
                    awaitApprovalAndComplete(cp, start.enrollmentId)
                }
                is JoinPersonalSyncUseCase.AlreadyTrusted -> finishJoin(cp)
            }
        } catch (e: AccountException) {
            state.update {
                it.copy(join = it.join.copy(inProgress = false, waiting = false), error = Strings.accountErrorText(e.code))
            }
        } catch (e: SyncException) {
            state.update {
                it.copy(join = it.join.copy(inProgress = false, waiting = false), error = e.syncErrorText())
            }
        } catch (e: IllegalArgumentException) {
            state.update { it.copy(join = it.join.copy(inProgress = false, waiting = false), error = "Give this computer a name first.") }
        } catch (e: IllegalStateException) {
            state.update {
                it.copy(join = it.join.copy(inProgress = false, waiting = false), error = "Sync cannot start from the state this computer is in. Reopen Settings and try again.")
            }
        }
    }

    // Poll until an existing device approves or the enrollment expires or is rejected, then finish.
    private suspend fun awaitApprovalAndComplete(cp: SyncComponents, enrollmentId: String) {
        // There is no attempt limit here. Only KEY_DELIVERY, ACTIVE, EXPIRED or REJECTED end the
        // loop. Every other state, including one not listed, waits POLL_MILLIS and asks again.
        while (true) {
            when (cp.joinPersonalSync.currentState(enrollmentId)) {
                "KEY_DELIVERY", "ACTIVE" -> {
                    finishJoin(cp)
                    return
                }
                "EXPIRED" -> {
                    state.update {
                        it.copy(join = it.join.copy(inProgress = false, waiting = false, notice = "The enrollment expired. Start again."))
                    }
                    return
                }
                "REJECTED" -> {
                    state.update {
                        it.copy(join = it.join.copy(inProgress = false, waiting = false, notice = "The other device rejected this enrollment."))
                    }
                    return
                }
                else -> delay(Companion.POLL_MILLIS)
            }
        }
    }

    // Wait, with a bounded number of retries, for the wrapped keys to arrive before bootstrapping.
    private suspend fun finishJoin(cp: SyncComponents) {
        // This gives 20 attempts spaced 3000 ms apart, about 60 s in total, for the wrapped keys
        // to arrive.
        retryWhileKeyWrapsInFlight(Companion.COMPLETE_ATTEMPTS, Companion.POLL_MILLIS) {
            completeJoin(cp)
        }
        // These steps run strictly in order. If one throws, the later ones are skipped and the
        // join's catch blocks reset the busy state. Only thrown types listed in join get that
        // handling.
        cp.peerDirectory.refresh()
        cp.bootstrap.bootstrapOnce()
        cp.gate.refresh()
        cp.coordinator.start()
        state.update {
            it.copy(
                join = it.join.copy(
                    inProgress = false,
                    sasWords = emptyList(),
                    waiting = false,
                    notice = "This device is now syncing.",
                ),
            )
        }
        // The list is refreshed so it includes this device once it has joined.
        refresh()
    }

    // User-facing copy for a thrown [SyncException].
    private fun SyncException.syncErrorText(): String = Strings.syncErrorText(code)

    private companion object {
        const val POLL_MILLIS = 3_000L
        const val COMPLETE_ATTEMPTS = 20 // ~60s at POLL_MILLIS
    }
}

/**
 * These strings must match the literals in deviceStateUi, or a device will fall through to
 * Unrecognised instead of showing its state.
 */
private const val ACTIVE_PARTICIPATION = "ACTIVE"
private const val PENDING_VERIFICATION = "PENDING_VERIFICATION"
private const val PENDING_APPROVAL = "PENDING_APPROVAL"

/**
 * A null or unknown wire value maps to Unrecognised rather than failing, so new server states
 * still render.
 */
fun deviceStateUi(wire: String?): SyncDeviceStateUi = when (wire) {
    "ACTIVE" -> SyncDeviceStateUi.Syncing
    "PENDING_VERIFICATION" -> SyncDeviceStateUi.AwaitingVerification
    "PENDING_APPROVAL" -> SyncDeviceStateUi.AwaitingApproval
    "KEY_DELIVERY" -> SyncDeviceStateUi.ReceivingKeys
    "REVOKING" -> SyncDeviceStateUi.Revoking
    "REVOKED" -> SyncDeviceStateUi.Revoked
    "EXPIRED" -> SyncDeviceStateUi.Expired
    else -> SyncDeviceStateUi.Unrecognised
}

/**
 * The state a row in THIS device's list renders. `state` is the
 * capability/lifecycle axis and `enrollmentState` the recovery axis:
 *
 * - a content peer, or a device whose capability state isn't ACTIVE, shows
 *   its capability state;
 * - an ACTIVE device in a pending recovery step shows that step;
 * - any other ACTIVE device is AiOnly (it can't decrypt the vault).
 */
fun deviceRowState(device: DeviceListEntryDto): SyncDeviceStateUi = when {
    // Checked first so a content peer's enrollmentState is never consulted, even when a recovery
    // step is pending.
    device.isContentPeer -> deviceStateUi(device.state)
    // The match is exact, so a null state also lands here and renders as Unrecognised.
    device.state != ACTIVE_PARTICIPATION -> deviceStateUi(device.state)
    // An ACTIVE device with a pending recovery step shows that step...
    device.enrollmentState == PENDING_VERIFICATION ||
        device.enrollmentState == PENDING_APPROVAL -> deviceStateUi(device.enrollmentState)
    // ...and any other ACTIVE device is AI-only (can't decrypt vault).
    else -> SyncDeviceStateUi.AiOnly
}

/**
 * The devices this build renders, de-duplicated by id.
 */
internal fun devicesShown(all: List<DeviceRow>): List<DeviceRow> =
    all.distinctBy { it.deviceId }
        // Other devices that are revoked or expired are hidden; this device
        // always stays visible.
        .filterNot { !it.isSelf && (it.state == SyncDeviceStateUi.Revoked || it.state == SyncDeviceStateUi.Expired) }

/**
 * Title for an OS notification about a security event, or null when the
 * event type doesn't warrant one.
 */
internal fun securityNotificationTitle(eventType: String): String? = when (eventType) {
    "DEVICE_ENROLLMENT_REQUESTED" -> "New device wants access"
    "DEVICE_REVOKED" -> "Device revoked"
    "KEY_EPOCH_ADVANCED" -> "Encryption keys rotated"
    "ENTITLEMENT_DISABLED" -> "Plan disabled"
    "DEVICE_APPROVED" -> "Device approved"
    else -> null
}

/**
 * Unknown event types show the raw wire string instead of dropping the event, unlike
 * securityNotificationTitle, which returns null.
 */
internal fun securityEventLabel(eventType: String): String = when (eventType) {
    "DEVICE_ACTIVATED" -> "Device activated"
    "DEVICE_APPROVED" -> "Device approved"
    "DEVICE_ENROLLMENT_REQUESTED" -> "New device requested access"
    "DEVICE_REJECTED" -> "Device rejected"
    "DEVICE_REVOKED" -> "Device revoked"
    "DEVICE_VERIFICATION_CONFIRMED" -> "Device verification confirmed"
    "ENTITLEMENT_DISABLED" -> "Plan disabled"
    "KEY_DELIVERY_REQUIRED" -> "Encryption key delivery started"
    "KEY_EPOCH_ADVANCED" -> "Encryption keys rotated"
    else -> eventType
}

/**
 * Unmapped pairs join type and field with a space, e.g. "BRAIN description".
 */
internal fun conflictFieldLabel(entityType: String, field: String): String = when {
    entityType == "BRAIN" && field == "name" -> "Brain name"
    entityType == "CHAT_THREAD" && field == "title" -> "Chat title"
    entityType == "CHAT_THREAD" && field == "scope" -> "Chat scope"
    else -> "$entityType $field"
}

/**
 * Output depends on the machine's default zone and locale, so the same instant can read
 * differently on two devices.
 */
internal fun formatEventTime(instant: Instant): String = DateTimeFormatter
    .ofLocalizedDateTime(FormatStyle.SHORT)
    .withZone(ZoneId.systemDefault())
    .format(instant)
