/*
 * Turns the update coordinator's status stream into a UI state flow and sends user actions back to
 * that coordinator. When no coordinator is given, the view model exposes one fixed state: the
 * loaded app version, an Unsupported notice and checking disabled. In that case every action is
 * ignored. Otherwise each emitted status passes through toUiState, which applies the pure
 * per-status mapping and then adds the coordinator's store-page flag.
 */
package com.dordatro.desktop.features.update

import com.dordatro.desktop.core.update.AppVersion
import com.dordatro.desktop.core.update.UpdateCoordinator
import com.dordatro.desktop.core.update.UpdateStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class UpdateViewModel(scope: CoroutineScope, private val coordinator: UpdateCoordinator?) {

    /**
     * The flow is built once, at construction. With a coordinator, stateIn with Eagerly starts
     * collecting in the given scope at once. It is seeded with the status current at that moment,
     * so uiState.value already holds a mapped state before the first emission.
     */
    val uiState: StateFlow<UpdateUiState> = run {
        if (coordinator == null) {
            // AppVersion.UNKNOWN stands in when load returns null.
            val version = AppVersion.load() ?: AppVersion.UNKNOWN
            return@run MutableStateFlow(
                UpdateUiState(
                    currentVersion = version.toString(),
                    notice = UpdateNotice.Unsupported(),
                    checkEnabled = false,
                ),
            )
        }
        // For each status, currentVersion and storePageAvailable are read again from the
        // coordinator. For example, a Checking status gives a Checking notice, checking disabled,
        // and the coordinator's store-page flag.
        coordinator.status
            .map { status -> toUiState(coordinator.currentVersion, status, coordinator.storePageAvailable) }
            .stateIn(scope, SharingStarted.Eagerly, toUiState(coordinator.currentVersion, coordinator.status.value, coordinator.storePageAvailable))
    }

    fun onAction(action: UpdateAction) {
        // With no coordinator every action does nothing, which matches the disabled state built in
        // uiState.
        val coord = coordinator ?: return
        when (action) {
            UpdateAction.CheckNow -> coord.checkNow()
            // Install and Retry both call install, so retrying after a failure goes down the same
            // path as a first install.
            UpdateAction.Install, UpdateAction.Retry -> coord.install()
            UpdateAction.Later -> coord.later()
            UpdateAction.Skip -> coord.skip()
            UpdateAction.CancelDownload -> coord.cancelDownload()
            UpdateAction.RestartNow -> coord.restartNow()
            UpdateAction.DismissError -> coord.dismissError()
            UpdateAction.OpenStore -> coord.openStorePage()
        }
    }

    companion object {
        /**
         * storePage is applied by copy after mapping, so mapStatus never sets it itself. It is
         * false when the caller leaves it out. Example: toUiState(v, UpToDate, true) gives an
         * UpToDate notice with storePage true.
         */
        internal fun toUiState(currentVersion: AppVersion, status: UpdateStatus, storePage: Boolean = false): UpdateUiState =
            mapStatus(currentVersion.toString(), status).copy(storePage = storePage)

        /**
         * Checking, Unsupported and the download-to-install statuses force checkEnabled to
         * false. The rest keep the UpdateUiState default.
         */
        private fun mapStatus(version: String, status: UpdateStatus): UpdateUiState = when (status) {
            // Only the version is passed here, so bar, notice and checkEnabled all take their
            // UpdateUiState defaults.
            UpdateStatus.Idle ->
                UpdateUiState(version)

            UpdateStatus.Checking ->
                UpdateUiState(version, notice = UpdateNotice.Checking, checkEnabled = false)

            // This sets the notice but leaves checkEnabled at its default, unlike Checking just
            // above.
            UpdateStatus.UpToDate ->
                UpdateUiState(version, notice = UpdateNotice.UpToDate)

            is UpdateStatus.Unsupported ->
                UpdateUiState(version, notice = UpdateNotice.Unsupported(status.error), checkEnabled = false)

            is UpdateStatus.Available ->
                UpdateUiState(
                    currentVersion = version,
                    bar = UpdateBarState.Available(status.release.version.toString(), status.release.notes),
                    notice = UpdateNotice.Available(status.release.version.toString()),
                )

            is UpdateStatus.AvailableInStore ->
                UpdateUiState(
                    currentVersion = version,
                    bar = UpdateBarState.AvailableInStore(status.release.version.toString(), status.release.notes),
                    notice = UpdateNotice.AvailableInStore(status.release.version.toString()),
                )

            is UpdateStatus.Downloading ->
                UpdateUiState(
                    currentVersion = version,
                    bar = UpdateBarState.Downloading(status.bytesDone, status.bytesTotal),
                    notice = UpdateNotice.Available(status.release.version.toString()),
                    checkEnabled = false,
                )

            is UpdateStatus.Verifying ->
                UpdateUiState(
                    currentVersion = version,
                    bar = UpdateBarState.Verifying,
                    notice = UpdateNotice.Available(status.release.version.toString()),
                    checkEnabled = false,
                )

            is UpdateStatus.ReadyToInstall ->
                UpdateUiState(
                    currentVersion = version,
                    bar = UpdateBarState.Ready(status.staged.release.version.toString()),
                    notice = UpdateNotice.Ready(status.staged.release.version.toString()),
                    checkEnabled = false,
                )

            is UpdateStatus.Installing ->
                UpdateUiState(
                    currentVersion = version,
                    bar = UpdateBarState.Installing,
                    checkEnabled = false,
                )

            is UpdateStatus.Failed -> UpdateUiState(
                currentVersion = version,
                // bar is shown only when a release is known
                bar = status.release?.let { UpdateBarState.Failed(status.error) },
                notice = UpdateNotice.Failed(status.error),
            )
        }
    }
}
