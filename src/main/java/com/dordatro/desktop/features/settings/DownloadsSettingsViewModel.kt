/*
 * Keeps one Downloads UI state in a state flow, written by refresh, download and an installer
 * observer, each in its own coroutine on the given scope. Construction starts the observer first
 * and then a refresh. A download marks the state busy and clears any earlier failure, awaits the
 * ports, then re-reads the required groups to update items and clear busy. Progress fraction, byte
 * counts and failures arrive separately through the installer stream.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.ui.components.ContentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Settings → Downloads panel.
 *
 * Works over [DownloadsSettingsPorts] for listing the required content
 * groups, downloading them and observing the installer.
 */
internal class DownloadsSettingsViewModel(
    private val scope: CoroutineScope,
    private val ports: DownloadsSettingsPorts,
    private val logger: Logger,
) {
    private val _uiState = MutableStateFlow(DownloadsSettingsUiState())
    val uiState: StateFlow<DownloadsSettingsUiState> = _uiState.asStateFlow()

    /**
     * Holds only the most recent download coroutine; refresh coroutines are not tracked here.
     */
    private var job: Job? = null

    init {
        observeInstaller()
        refresh()
    }

    fun onAction(action: DownloadsSettingsAction) {
        when (action) {
            DownloadsSettingsAction.Refresh -> refresh()
            // DownloadAll hands the ports an empty id list, while DownloadOne passes a single id.
            DownloadsSettingsAction.DownloadAll -> download(emptyList())
            is DownloadsSettingsAction.DownloadOne -> download(listOf(action.id))
        }
    }

    /** Re-evaluate which content groups are present. */
    private fun refresh() {
        scope.launch {
            val items = ports.required()
            _uiState.value = _uiState.value.copy(
                items = items,
                content = contentStateOf(items),
            )
        }
    }

    private fun download(ids: List<String>) {
        // While a download is active, further requests are dropped rather than queued, so
        // DownloadOne during DownloadAll does nothing.
        if (job?.isActive == true) return
        _uiState.value = _uiState.value.copy(busy = true, fraction = 0f, failure = null)
        job = scope.launch {
            val installed = ports.download(ids)
            logger.info("assets_repair_finished", "groups" to ids.size, "installed" to installed)
            // Re-reading after the download updates each item's installed flag, which feeds
            // missing, missingBytes and offlineReady.
            val items = ports.required()
            _uiState.value = _uiState.value.copy(
                items = items,
                content = contentStateOf(items),
                busy = false,
            )
        }
    }

    /**
     * Never yields Unknown, so after any refresh offlineReady depends only on missing: two items
     * with one not installed give Loaded and offlineReady false.
     */
    private fun contentStateOf(items: List<RequiredDownload>): ContentState =
        if (items.isEmpty()) ContentState.Empty else ContentState.Loaded

    private fun observeInstaller() {
        scope.launch {
            ports.installState.collect { install ->
                val current = _uiState.value
                _uiState.value = when (install) {
                    is AssetInstallState.Downloading -> current.copy(
                        fraction = install.fraction,
                        bytesDone = install.bytesDone,
                        bytesTotal = install.bytesTotal,
                    )
                    is AssetInstallState.Failed -> current.copy(failure = install.reason)
                    // Done and Idle leave the state unchanged; busy is cleared only when the
                    // download coroutine finishes.
                    AssetInstallState.Done,
                    AssetInstallState.Idle,
                    -> current
                }
            }
        }
    }
}
