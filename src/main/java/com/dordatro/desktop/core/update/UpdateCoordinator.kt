/*
 * Runs the update lifecycle as a state machine and publishes each step through a read-only
 * StateFlow that callers observe. A background loop started by start, along with the user actions
 * checkNow, install, restartNow, later, skip and dismissError, moves the status between Idle,
 * Checking, Available, Downloading, Verifying, ReadyToInstall, Installing and Failed. A single
 * Mutex keeps checks, downloads and installs from overlapping. A check or install that finds the
 * lock taken is dropped, not queued. An in-memory dismissed version hides a release from automatic
 * checks but not from manual ones.
 */
package com.dordatro.desktop.core.update

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.settings.UpdatesConfig

import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class UpdateCoordinator(
    private val scope: CoroutineScope,
    private val config: UpdatesConfig,
    private val availability: UpdateAvailability,
    val currentVersion: AppVersion,
    private val checker: UpdateChecking,
    private val downloader: UpdateDownloading,
    private val installer: UpdateInstaller,
    private val store: UpdateStore,
    private val settingsStore: SettingsStore,
    private val appExit: AppExit,
    private val logger: Logger,
    private val storePage: StorePageOpener = NoStorePage,
) {
    /**
     * Seeded from availability alone, so NOT_INSTALLED and STORE_MANAGED start as Unsupported and
     * stay there because checks are off for them.
     */
    private val state = MutableStateFlow(initialStatus())
    val status: StateFlow<UpdateStatus> = state

    /** Whether [openStorePage] does anything. */
    val storePageAvailable: Boolean =
        availability == UpdateAvailability.STORE_NOTICE ||
            availability == UpdateAvailability.STORE_MANAGED

    private val operationLock = Mutex()
    private var operation: Job? = null
    private var dismissedVersion: AppVersion? = null
    /**
     * Only ENABLED and STORE_NOTICE run checks; every other availability turns start and checkNow
     * into no-ops.
     */
    private val checks = availability == UpdateAvailability.ENABLED ||
        availability == UpdateAvailability.STORE_NOTICE

    private fun initialStatus(): UpdateStatus = when (availability) {
        UpdateAvailability.ENABLED,
        UpdateAvailability.DISABLED_BY_CONFIG,
        UpdateAvailability.STORE_NOTICE,
        -> UpdateStatus.Idle
        UpdateAvailability.NOT_INSTALLED -> UpdateStatus.Unsupported(UpdateError.UnsupportedInstall)
        // Installed from a store that owns updates: the status explains the limitation.
        UpdateAvailability.STORE_MANAGED -> UpdateStatus.Unsupported(UpdateError.StoreManaged)
    }

    /**
     * Intended to be called once; each call launches another independent check loop.
     */
    fun start() {
        if (!checks) return
        scope.launch {
            // Leftover installer and artifact files are cleaned only when self-update is enabled,
            // since the store variants never download.
            if (availability == UpdateAvailability.ENABLED) {
                installer.cleanupPrevious()
                store.cleanup(UpdateStore::isArtifactName)
            }
            // A launchDelaySeconds of 30 waits 30,000 ms before the first automatic check.
            delay(config.launchDelaySeconds * MILLIS_PER_SECOND)
            while (isActive) {
                runCheck(manual = false)
                delay(config.checkIntervalHours * MILLIS_PER_HOUR)
            }
        }
    }

    fun checkNow() {
        if (!checks) return
        // The lock is held by launchOperation here, which is why runCheck skips locking when
        // manual is true.
        launchOperation { runCheck(manual = true) }
    }

    /** Opens the store's listing. */
    fun openStorePage() {
        if (!storePageAvailable) return
        scope.launch { storePage.open() }
    }

    /**
     * Install can also be retried from Failed, but only when that failure carries a release; a
     * failed manual check stores null and returns here.
     */
    fun install() {
        val release = when (val current = state.value) {
            is UpdateStatus.Available -> current.release
            is UpdateStatus.Failed -> current.release
            else -> null
        }
        release ?: return
        launchOperation { downloadAndStage(release) }
    }

    fun cancelDownload() {
        // Only a download is cancellable; verifying or installing is left to finish.
        if (state.value is UpdateStatus.Downloading) operation?.cancel()
    }

    /**
     * Later records the version only in memory, so it lasts until the app restarts and only quiets
     * automatic checks.
     */
    fun later() {
        when (val current = state.value) {
            is UpdateStatus.Available -> {
                dismissedVersion = current.release.version
                state.value = UpdateStatus.Idle
            }
            is UpdateStatus.ReadyToInstall -> {
                dismissedVersion = current.staged.release.version
                state.value = UpdateStatus.Idle
            }
            is UpdateStatus.AvailableInStore -> {
                dismissedVersion = current.release.version
                state.value = UpdateStatus.Idle
            }
            else -> Unit
        }
    }

    /** Marks this exact version as skipped. */
    fun skip() {
        // Skip applies only to offered releases, not to a staged one, and unlike later it writes
        // the version into persisted settings.
        val version = when (val current = state.value) {
            is UpdateStatus.Available -> current.release.version
            is UpdateStatus.AvailableInStore -> current.release.version
            else -> null
        } ?: return
        // The status changes at once, while the settings write and the log run later on the scope.
        state.value = UpdateStatus.Idle
        scope.launch {
            settingsStore.update { it.copy(skippedUpdateVersion = version.toString()) }
            logger.info("update_skipped", "version" to version.toString())
        }
    }

    fun restartNow() {
        val staged = (state.value as? UpdateStatus.ReadyToInstall)?.staged ?: return
        launchOperation {
            // On success the app exits right after the installer returns, so no further status is
            // published.
            state.value = UpdateStatus.Installing(staged.release)
            try {
                installer.install(staged)
                appExit.exit()
            } catch (error: UpdateException) {
                logger.warn("update_install_failed", "code" to error.error.code)
                // Keeping the release in Failed lets install start a fresh download.
                state.value = UpdateStatus.Failed(error.error, staged.release)
            }
        }
    }

    fun dismissError() {
        val failed = state.value as? UpdateStatus.Failed ?: return
        // Dismissing an error for a known release also hides that version from the next automatic
        // checks.
        failed.release?.let { dismissedVersion = it.version }
        state.value = UpdateStatus.Idle
    }

    private fun launchOperation(block: suspend () -> Unit) {
        // Another operation in flight: this one is dropped instead of queued.
        operation = scope.launch {
            // tryLock does not wait, so a second tap while another operation runs does nothing.
            if (!operationLock.tryLock()) return@launch
            try {
                block()
            } finally {
                operationLock.unlock()
            }
        }
    }

    private suspend fun runCheck(manual: Boolean) {
        // A launch or interval check skips a tick while anything else is in flight.
        if (!manual && !operationLock.tryLock()) return
        try {
        // An early return here still passes through finally, so the automatic path always releases
        // its lock.
        if (!allowsCheck(state.value)) return
        state.value = UpdateStatus.Checking
        state.value = when (val result = checker.check()) {
            is UpdateCheckResult.Failed -> if (manual) UpdateStatus.Failed(result.error, null) else UpdateStatus.Idle
            UpdateCheckResult.UpToDate -> {
                // Nothing newer, so any leftover artifact is dead weight.
                store.cleanup { false }
                if (manual) UpdateStatus.UpToDate else UpdateStatus.Idle
            }
            is UpdateCheckResult.Available -> onAvailable(result.release, manual)
            is UpdateCheckResult.AvailableInStore ->
                // Quiet checks honor "Later" per version, like the self-update path above.
                if (!manual && dismissedVersion == result.release.version) {
                    UpdateStatus.Idle
                } else {
                    UpdateStatus.AvailableInStore(result.release)
                }
        }
        } finally {
            if (!manual) operationLock.unlock()
        }
    }

    /**
     * Cleanup runs before the dismissed test, so stale artifacts go even when the release is
     * hidden.
     */
    private suspend fun onAvailable(release: UpdateRelease, manual: Boolean): UpdateStatus {
        // Only this release's artifact and its `.part` are kept; other artifact names are stale.
        store.cleanup {
            // For a fileName of x, only x and x.part survive, which keeps a partial download that
            // can be resumed.
            it == release.fileName || it == release.fileName + ".part"
        }
        if (!manual && dismissedVersion == release.version) return UpdateStatus.Idle
        // An already downloaded artifact is staged and verified again before install is offered.
        downloader.verifiedArtifact(release)?.let { return stageVerified(release, it) }
        return UpdateStatus.Available(release)
    }

    private suspend fun downloadAndStage(release: UpdateRelease) {
        // Progress starts at 0 out of the size the release declares; the callback then reports the
        // downloader's own totals.
        state.value = UpdateStatus.Downloading(release, 0, release.artifact.sizeBytes)
        try {
            val artifact = downloader.download(release) { downloaded, total ->
                state.value = UpdateStatus.Downloading(release, downloaded, total)
            }
            state.value = stageVerified(release, artifact)
        } catch (cancelled: CancellationException) {
            // A cancelled download offers the release again, and rethrowing lets the coroutine end
            // as cancelled rather than finishing normally.
            state.value = UpdateStatus.Available(release)
            throw cancelled
        } catch (error: UpdateException) {
            logger.warn("update_download_flow_failed", "code" to error.error.code)
            state.value = UpdateStatus.Failed(error.error, release)
        }
    }

    private suspend fun stageVerified(
        release: UpdateRelease,
        artifact: Path,
    ): UpdateStatus {
        // Callers assign the returned status, so Verifying is visible only while stage and
        // verifyNative run.
        state.value = UpdateStatus.Verifying(release)
        return try {
            val staged = installer.stage(release, artifact)
            installer.verifyNative(staged)
            logger.info("update_ready", "version" to release.version.toString())
            UpdateStatus.ReadyToInstall(staged)
        } catch (error: UpdateException) {
            logger.warn("update_verify_failed", "code" to error.error.code)
            // Removing both the artifact and the staging directory means the next attempt
            // downloads again instead of reusing bad files.
            store.delete(artifact)
            store.delete(store.stagingDirectory)
            UpdateStatus.Failed(error.error, release)
        }
    }

    /**
     * A check never replaces a check in flight, a download, a verification, an install, or a staged
     * update waiting for a restart.
     */
    private fun allowsCheck(status: UpdateStatus): Boolean = when (status) {
        UpdateStatus.Checking,
        is UpdateStatus.Downloading,
        is UpdateStatus.Verifying,
        is UpdateStatus.ReadyToInstall,
        is UpdateStatus.Installing,
        -> false
        else -> true
    }

    private companion object {
        const val MILLIS_PER_SECOND = 1000L
        /**
         * A checkIntervalHours of 6 gives 6 × 3,600,000 = 21,600,000 ms between automatic checks.
         */
        const val MILLIS_PER_HOUR = 60L * 60L * 1000L
    }
}
