package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.DeviceGlobalState
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncSpaceDeviceState
import com.dordatro.desktop.database.global.GlobalDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Cached reader of the workspace's stored sync mode.
 *
 * Network work is allowed only when all of these hold:
 * - mode ENABLED
 * - device global state ACTIVE
 * - SyncSpaceDeviceState ALLOWED
 */
class SyncModeGate(
    private val database: GlobalDatabase,
    private val workspaceId: String,
) {
    /**
     * Loaded once at construction; later storage changes are seen only after refresh().
     */
    private val _mode = MutableStateFlow(load())

    fun observeMode(): StateFlow<SyncMode> = _mode.asStateFlow()

    fun current(): SyncMode = _mode.value

    /** Re-reads the mode from storage and updates the cached value. */
    fun refresh(): SyncMode {
        val loaded = load()
        _mode.value = loaded
        return loaded
    }

    /** Throws unless the kill-switch and current local authorization both allow network work. */
    fun requireNetworkEnabled() {
        // The check order decides which message is reported when several checks fail: revocation,
        // then authorization, then mode. Global and authorization state are read from storage on
        // every call.
        if (globalState() != DeviceGlobalState.ACTIVE) {
            throw SyncException(
                SyncErrorCode.DEVICE_NOT_APPROVED,
                "device is globally revoked",
            )
        }
        if (authorizationState() != SyncSpaceDeviceState.ALLOWED) {
            throw SyncException(
                SyncErrorCode.DEVICE_NOT_APPROVED,
                "sync space has not authorized this device",
            )
        }
        // Uses the cached mode, so a stale value stands until refresh() is called.
        if (_mode.value != SyncMode.ENABLED) {
            throw SyncException(
                SyncErrorCode.DEVICE_NOT_APPROVED,
                "sync networking is gated off",
            )
        }
    }

    private fun load(): SyncMode {
        val storedProfile = database.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
        // A missing profile passes null to fromStorage.
        return SyncMode.fromStorage(storedProfile?.mode)
    }

    private fun globalState(): DeviceGlobalState {
        val storedIdentity = database.deviceQueries.selectIdentity().executeAsOneOrNull()
        return DeviceGlobalState.fromStorage(storedIdentity?.global_state)
    }

    private fun authorizationState(): SyncSpaceDeviceState {
        // Reads the same profile row as load(), but is never cached.
        val storedProfile = database.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
        return SyncSpaceDeviceState.fromStorage(storedProfile?.authorization_state)
    }
}
