/*
 * Holds the asset-setup screen state and runs the first-run install. Construction starts
 * collecting the installer's state stream and launches one run. A run resets the progress count,
 * reads the required list, then either finishes at once or installs and finishes on success. The
 * collector raises `published` and maps each installer state to a phase. Every phase change
 * rebuilds the checklist from `required`, the phase and `published`, so these three fields are the
 * shared state behind the items.
 */
package com.dordatro.desktop.features.firstrun

import com.dordatro.desktop.core.assets.AssetInstallFailure
import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.ui.components.ContentState
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the asset-setup screen. Reads the required assets over [AssetSetupOperations],
 * installs them in one call and marks them installed. "Continue without" cancels the
 * install first, then calls [onFinished]; quitting is a confirmed [onQuit].
 */
internal class AssetSetupViewModel(
    private val scope: CoroutineScope,
    private val operations: AssetSetupOperations,
    private val logger: Logger,
    val hasExistingLibrary: Boolean,
    private val onFinished: () -> Unit,
    private val onQuit: () -> Unit,
) {
    private val _state = MutableStateFlow(AssetSetupUiState())
    val state: StateFlow<AssetSetupUiState> = _state.asStateFlow()

    /**
     * Current run; `start` ignores calls while it is active, so a Retry during a run does nothing.
     */
    private var job: Job? = null
    private var required: List<RequiredAsset> = emptyList()
    /**
     * Pending assets already finished in this run, taken from `groupsDone`; reset to 0 when a run
     * starts.
     */
    private var published = 0

    init {
        observeInstaller()
        start()
    }

    fun onAction(action: AssetSetupAction) = when (action) {
        AssetSetupAction.Retry -> start()
        AssetSetupAction.QuitRequested -> _state.update { it.copy(confirmQuit = true) }
        AssetSetupAction.QuitDismissed -> _state.update { it.copy(confirmQuit = false) }
        AssetSetupAction.Quit -> onQuit()
        AssetSetupAction.ContinueWithout -> {
            logger.info("asset_setup_skipped")
            // Cancelling before `onFinished` stops an in-flight install. A finished job makes this
            // a no-op.
            job?.cancel()
            onFinished()
        }
    }

    private fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            published = 0
            setPhase(AssetSetupPhase.Checking)
            // If reading fails, the previous list and content state stay and the run still goes on
            // to the satisfaction check.
            readRequired()
            if (operations.isSatisfied()) { finish(); return@launch }
            // On a false result the run ends unmarked. The phase then follows the installer
            // stream, and Retry can start a new run.
            if (operations.install(true)) finish()
        }
    }

    private suspend fun readRequired() {
        val assets = try {
            operations.required()
        } catch (e: Exception) {
            logger.warn("asset_setup_required_unreadable", "error" to e::class.simpleName)
            return
        }
        required = assets
        _state.update {
            it.copy(
                items = assetSetupItems(assets, it.phase, published),
                content = if (assets.isEmpty()) ContentState.Empty else ContentState.Loaded,
            )
        }
    }

    private suspend fun finish() {
        // Marked before the Done phase and the callback, so a failure here skips both.
        operations.markInstalled()
        setPhase(AssetSetupPhase.Done)
        onFinished()
    }

    private fun observeInstaller() {
        scope.launch {
            operations.installState.collect { install ->
                if (install is AssetInstallState.Downloading) {
                    // Never move the published count backwards within a run.
                    published = max(published, install.groupsDone)
                }
                setPhase(install.toPhase(_state.value.phase))
            }
        }
    }

    private fun setPhase(phase: AssetSetupPhase) {
        // Example: A installed, B and C pending, published 1 and downloading C's purpose gives A
        // and B installed and C downloading.
        _state.update { it.copy(items = assetSetupItems(required, phase, published), phase = phase) }
    }

    private fun AssetInstallState.toPhase(current: AssetSetupPhase): AssetSetupPhase = when (this) {
        // Idle carries no displayable progress, so the current phase is kept.
        AssetInstallState.Idle, AssetInstallState.Done ->
            if (this == AssetInstallState.Done) AssetSetupPhase.Done else current
        is AssetInstallState.Downloading -> AssetSetupPhase.Downloading(fraction, bytesDone, bytesTotal, purpose)
        is AssetInstallState.Failed -> AssetSetupPhase.Failed(
            reason = reason,
            retrying = reason == AssetInstallFailure.OFFLINE,
            bytesDone = bytesDone,
            bytesTotal = bytesTotal,
            detail = detail,
        )
    }
}
