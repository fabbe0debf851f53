package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.TeamDeviceAdminEntry
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.data.team.TeamDeviceAdministration
import com.dordatro.desktop.ui.components.ContentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Loads the session's device roster into presentation-only rows
 * and performs the owner/admin device actions (approve, block,
 * unblock) through [TeamDeviceAdministration], targeting the exact
 * entry announced by the last loaded roster.
 */
class TeamDevicesViewModel(
    private val scope: CoroutineScope,
    internal val binding: TeamSessionBinding,
    internal val administration: TeamDeviceAdministration,
) {
    private val mutableState = MutableStateFlow(TeamDevicesUiState())
    val state: StateFlow<TeamDevicesUiState> = mutableState

    /** Current roster, keyed by public device id, backing exact (re-)targeting. */
    private var entries: Map<String, TeamDeviceAdminEntry> = emptyMap()

    fun refresh(): Job = scope.launch { load() }

    /**
     * The single action handler: resolves the row to its current
     * exact entry (a row that vanished between render and click is
     * ignored) and runs exactly one action, then reloads the roster.
     */
    fun onAction(action: TeamDevicesAction): Job = scope.launch {
        // Entries come from the last successful load. An id missing from them drops the action
        // silently, with no error shown.
        val entry = entries[
            when (action) {
                is TeamDevicesAction.Block -> action.deviceId
                is TeamDevicesAction.Unblock -> action.deviceId
                is TeamDevicesAction.Approve -> action.deviceId
            },
        ] ?: return@launch
        mutate {
            when (action) {
                is TeamDevicesAction.Block -> administration.block(binding, entry)
                is TeamDevicesAction.Unblock -> administration.unblock(binding, entry)
                is TeamDevicesAction.Approve -> administration.approveExact(binding, entry)
            }
        }
    }

    private suspend fun mutate(block: suspend () -> Unit) {
        try {
            block()
            // load() catches its own failures, so this catch only sees errors thrown by the
            // action.
            load()
        } catch (exception: Exception) {
            // A failed action is surfaced as an error; the roster is not reloaded.
            mutableState.update {
                it.copy(error = exception.message ?: "Sync request failed. Try again.")
            }
        }
    }

    private suspend fun load() {
        mutableState.update { it.copy(loading = true, error = null) }
        try {
            val loaded = administration.list(binding)
            // If two devices share a deviceId, the later one wins here, although both still get a
            // row below.
            entries = loaded.devices.associateBy { it.deviceId.value }
            // The role check is exact and case-sensitive, and it applies to the whole roster, so
            // every row gets the same canAct.
            val canAct = loaded.role == "OWNER" || loaded.role == "ADMIN"
            val rows = loaded.devices.map { device ->
                TeamDeviceRowUi(
                    deviceId = device.deviceId.value,
                    displayName = device.displayName,
                    authorizationState = device.authorizationState,
                    isSelf = device.isSelf,
                    canAdminister = canAct,
                )
            }
            // This replaces the whole state rather than copying it, so every field except devices and
            // content goes back to its default.
            mutableState.value = TeamDevicesUiState(
                devices = rows,
                content = if (rows.isEmpty()) ContentState.Empty else ContentState.Loaded,
            )
        } catch (exception: Exception) {
            // On failure, entries and rows keep the previous roster, so later actions still target
            // the last successful load.
            mutableState.update {
                it.copy(
                    loading = false,
                    error = exception.message ?: "Sync request failed. Try again.",
                )
            }
        }
    }
}
