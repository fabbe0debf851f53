/*
 * Builds the auto-sync screen state for one brain and applies the user's actions to it. Folders,
 * saved settings, the run and gate flows and a private local state are merged into one state, then
 * per-folder progress and run summaries are added before it is shared as uiState. Actions come in
 * through onAction: quick UI changes update the local state right away, while settings and
 * repository writes run in launched coroutines. Failures of type DocumentException become an error
 * banner through guarded. A started check or a successful link also starts a one-second running
 * hold.
 */
package com.dordatro.desktop.features.autosync

import com.dordatro.desktop.core.autosync.AutoSyncActivity
import com.dordatro.desktop.core.autosync.AutoSyncGateState
import com.dordatro.desktop.core.autosync.AutoSyncRunState
import com.dordatro.desktop.core.autosync.LinkFolder
import com.dordatro.desktop.core.autosync.LinkFolderResult
import com.dordatro.desktop.core.autosync.PassTrigger
import com.dordatro.desktop.core.data.autosync.AutoSyncRepository
import com.dordatro.desktop.core.domain.autosync.AutoSyncFolder
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SettingsStore
import java.nio.file.Path
import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The Brain Auto-Sync screen: folder list, status, sync-now / link / toggle / unlink, driven by
 * [AutoSyncOperations] + [AutoSyncRepository] + [SettingsStore]. Every list and op is scoped to
 * [brainId], and linking always targets it.
 *
 * SyncNow hold: a started check sets [AutoSyncUiState.running] true for [MIN_VISIBLE_MILLIS]ms
 * and then false regardless. The UI never waits on any of this; the fire is just the
 * [AutoSyncOperations.syncNow] call.
 */
class AutoSyncViewModel(
    private val scope: CoroutineScope,
    private val brainId: BrainId,
    private val repository: AutoSyncRepository,
    private val settings: SettingsStore,
    runState: StateFlow<AutoSyncRunState>,
    gateState: Flow<AutoSyncGateState?>,
    activity: AutoSyncActivity,
    private val operations: AutoSyncOperations,
    private val clock: Clock,
    private val logger: Logger,
) {
    /**
     * Holds the state that exists only on this screen (dialog, error, picker flag, hold flag);
     * every change to it re-emits base through combine.
     */
    private val local = MutableStateFlow(LocalState())
    private var holdJob: Job? = null
    private val linkFolder = LinkFolder(repository, clock)

    /**
     * running is true while the hold is active, or while a pass runs for this brain or for every
     * brain (null brainId); a pass for another brain does not count. A missing last-run entry
     * leaves lastRunAt null, and a null gate shows as Unknown.
     */
    private val base: Flow<AutoSyncUiState> = combine(
        repository.observeFolders(brainId),
        settings.settings,
        runState,
        gateState,
        local,
    ) { folders, saved, run, gate, local ->
        AutoSyncUiState(
            brainOn = brainId.value in saved.autoSyncBrainIds,
            running = local.held || (run is AutoSyncRunState.Running &&
                (run.brainId == null || run.brainId == brainId)),
            gate = gate ?: AutoSyncGateState.Unknown,
            lastRunAt = saved.autoSyncLastRun[brainId.value]?.let(Instant::ofEpochMilli),
            folders = folders.map(::toItem),
            dialog = local.dialog,
            error = local.error,
        )
    }

    /**
     * Per-folder progress + this brain's last summary folded in for the render. Progress only
     * shows for folders still in the list, and only this brain's run summary is shown.
     */
    val uiState: StateFlow<AutoSyncUiState> =
        combine(base, activity.folderProgress, activity.lastSummaries) { state, progress, summaries ->
            state.copy(
                lastSummary = summaries[brainId],
                folderProgress = progress?.takeIf { current ->
                    state.folders.any { it.id == current.folderId }
                },
            )
        }.stateIn(
            scope,
            SharingStarted.WhileSubscribed(STOP_AFTER_MILLIS),
            AutoSyncUiState(),
        )

    /**
     * Local updates happen synchronously on the caller; settings and repository work is launched
     * in scope, so this never suspends.
     */
    fun onAction(action: AutoSyncAction) {
        when (action) {
            is AutoSyncAction.BrainToggled -> scope.launch { setBrain(action.on) }
            AutoSyncAction.SyncNowClicked -> startCheck(PassTrigger.MANUAL)
            AutoSyncAction.LinkFolderClicked -> linkFolder()
            is AutoSyncAction.FolderToggled -> scope.launch {
                // A DocumentException here becomes an OperationFailed banner instead of ending the
                // coroutine.
                guarded { repository.setFolderEnabled(action.id, action.enabled) }
            }
            is AutoSyncAction.UnlinkClicked -> local.update { state ->
                val name = uiState.value.folders.firstOrNull { it.id == action.id }?.name
                    ?: return@update state
                // The name comes from the current uiState; if the folder is no longer listed, the
                // update returns the state unchanged and no dialog opens.
                state.copy(dialog = AutoSyncDialogState.ConfirmUnlink(action.id, name))
            }
            is AutoSyncAction.UnlinkConfirmed -> {
                // The dialog closes before the unlink starts, so it is gone even if the unlink
                // later fails.
                local.update { it.copy(dialog = null) }
                scope.launch { guarded { unlink(action.id) } }
            }
            AutoSyncAction.DialogDismissed -> local.update { it.copy(dialog = null) }
            AutoSyncAction.ErrorDismissed -> local.update { it.copy(error = null) }
        }
    }

    /**
     * Adds or removes this brain's id in the saved set; only turning it on starts a manual check,
     * and only after the settings write returns.
     */
    private suspend fun setBrain(on: Boolean) {
        settings.update { current ->
            current.copy(
                autoSyncBrainIds = if (on) {
                    current.autoSyncBrainIds + brainId.value
                } else {
                    current.autoSyncBrainIds - brainId.value
                },
            )
        }
        if (on) startCheck(PassTrigger.MANUAL)
    }

    /** Fire the pass + start the [MIN_VISIBLE_MILLIS] hold. The hold is cosmetic; the fire is the op. */
    private fun startCheck(trigger: PassTrigger) {
        // If syncNow reports that no pass started, there is no hold, and running follows only the
        // run state.
        if (!operations.syncNow(brainId, trigger)) return
        // Cancelling the earlier timer lets a repeat click restart the full window: clicks at 0
        // and 600 ms keep held true until about 1600 ms instead of 1000 ms.
        holdJob?.cancel()
        local.update { it.copy(held = true) }
        holdJob = scope.launch {
            delay(MIN_VISIBLE_MILLIS)
            local.update { it.copy(held = false) }
        }
    }

    private fun linkFolder() {
        // While the picker is open, more clicks are ignored.
        if (local.value.pickerOpen) return // one picker at a time
        local.update { it.copy(pickerOpen = true) }
        scope.launch {
            try {
                // A null pick means no folder was chosen; returning still runs the finally block.
                val picked = operations.pickFolder() ?: return@launch
                guarded { link(picked) }
            } finally {
                // Clears the flag whether the pick completes, returns early, fails or is
                // cancelled.
                local.update { it.copy(pickerOpen = false) }
            }
        }
    }

    private suspend fun link(picked: Path) {
        // Only Linked starts a pass, with the LINK trigger; each rejection maps to its own banner.
        when (linkFolder.link(brainId, picked)) {
            is LinkFolderResult.Linked -> startCheck(PassTrigger.LINK)
            LinkFolderResult.NotAFolder ->
                local.update { it.copy(error = AutoSyncUiError.NotAFolder) }
            LinkFolderResult.AlreadyLinked ->
                local.update { it.copy(error = AutoSyncUiError.AlreadyLinked) }
            LinkFolderResult.InsideLinked ->
                local.update { it.copy(error = AutoSyncUiError.InsideLinked) }
        }
    }

    private suspend fun unlink(id: AutoSyncFolderId) {
        // Catch up only when the unlink revived rows.
        if (repository.unlinkFolder(id, clock.instant()) <= 0) return
        operations.catchUp()
    }

    private suspend fun guarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: DocumentException) {
            // Only the error code is logged.
            logger.warn("auto_sync_ui_operation_failed", "code" to e.error.code)
            local.update { it.copy(error = AutoSyncUiError.OperationFailed) }
        }
    }

    /**
     * The display name is the last path segment, so "/home/u/Notes" shows as "Notes"; a root path
     * has no file name and shows in full.
     */
    private fun toItem(folder: AutoSyncFolder): AutoSyncFolderItem = AutoSyncFolderItem(
        id = folder.id,
        name = Path.of(folder.rootPath).fileName?.toString() ?: folder.rootPath,
        path = folder.rootPath,
        enabled = folder.enabled,
        status = folder.lastStatus,
        lastScanAt = folder.lastScanAt,
    )

    private data class LocalState(
        val dialog: AutoSyncDialogState? = null,
        val error: AutoSyncUiError? = null,
        val pickerOpen: Boolean = false,
        val held: Boolean = false,
    )

    companion object {
        /** The cosmetic minimum visibility of the manual-check hold. */
        const val MIN_VISIBLE_MILLIS = 1_000L
        // Keeps the upstream combine running for 5 s after the last collector leaves, so a brief
        // resubscribe does not restart it; until then the default AutoSyncUiState() is what gets
        // shown.
        const val STOP_AFTER_MILLIS = 5_000L
    }
}
