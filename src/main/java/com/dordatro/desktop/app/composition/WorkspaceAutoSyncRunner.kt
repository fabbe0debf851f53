/*
 * Runs auto-sync passes for one workspace. run keeps the workspace resident, waits a bounded time
 * for imports or jobs to finish, builds a RunAutoSyncPass from the workspace's document
 * components, then syncs each brain until the deadline. Each brain's result is reported to the
 * activity and saved in the settings store as a last-run time and a resume cursor. Non-manual
 * passes also stamp a workspace-wide scheduled-run time under a reserved key, which
 * lastScheduledRunAt reads back.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.autosync.AutoSyncActivity
import com.dordatro.desktop.core.autosync.AutoSyncPassServices
import com.dordatro.desktop.core.autosync.AutoSyncRunner
import com.dordatro.desktop.core.autosync.FolderScanner
import com.dordatro.desktop.core.autosync.PassTrigger
import com.dordatro.desktop.core.autosync.RunAutoSyncPass
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.ingestion.FolderExpander
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import java.time.Instant

/**
 * Per-workspace DI seam wiring [RunAutoSyncPass] to one workspace's services.
 * Pins itself resident for every pass and waits, bounded, while any
 * import or job is mid-flight.
 */
internal class WorkspaceAutoSyncRunner(
    private val deps: AppDependencies,
    private val workspaceId: WorkspaceId,
    private val activity: AutoSyncActivity,
) : AutoSyncRunner {

    /**
     * Reads the stamp stored under SCHEDULED_KEY as epoch milliseconds, giving null when that key
     * is absent.
     */
    override suspend fun lastScheduledRunAt(): Instant? =
        deps.settingsStore.get().autoSyncLastRun[SCHEDULED_KEY]
            ?.let { java.time.Instant.ofEpochMilli(it) }

    override suspend fun run(trigger: PassTrigger, onlyBrain: BrainId?, deadline: Instant) {
        deps.pinResident(workspaceId) {
            val components = deps.documentComponents(workspaceId)
            // The wait is bounded, so a pass may still start while an import or job is running.
            waitWhileBusy(components, deadline)
            val pass = passFor(components)
            // Only the first emission of the brain list is used. A non-null onlyBrain narrows it
            // to that brain, and an id that isn't listed leaves nothing to sync.
            val brains = deps.brainRepository(workspaceId).observeBrains(workspaceId).first()
                .filter { onlyBrain == null || it.id == onlyBrain }
            try {
                for (brain in brains) {
                    // The deadline is checked before each brain, so brains left when it passes are
                    // skipped and keep their stored cursors.
                    if (!deps.clock.instant().isBefore(deadline)) break
                    // Settings are reread for every brain, so eligibility and cursor reflect
                    // writes made while earlier brains were synced.
                    val settings = deps.settingsStore.get()
                    val eligible = brain.id.value in settings.autoSyncBrainIds
                    val result = pass.run(
                        brainId = brain.id,
                        eligible = eligible,
                        cursor = settings.autoSyncCursor[brain.id.value],
                        deadline = deadline,
                        trigger = trigger,
                    )
                    activity.finished(brain.id, result.summary)
                    val now = deps.clock.instant().toEpochMilli()
                    deps.settingsStore.update { current ->
                        val lastRun = current.autoSyncLastRun + (brain.id.value to now)
                        // A null nextCursor removes the brain's entry, so its next pass starts
                        // with no cursor. A non-null one is stored for the next pass to resume
                        // from.
                        val cursor = result.nextCursor
                            ?.let { current.autoSyncCursor + (brain.id.value to it) }
                            ?: (current.autoSyncCursor - brain.id.value)
                        current.copy(autoSyncLastRun = lastRun, autoSyncCursor = cursor)
                    }
                }
            } finally {
                // Clears the progress display even when a brain's pass throws.
                activity.progress(null)
            }
            // Manual passes don't advance the scheduled-run timestamp.
            if (trigger != PassTrigger.MANUAL) {
                val now = deps.clock.instant().toEpochMilli()
                deps.settingsStore.update {
                    it.copy(autoSyncLastRun = it.autoSyncLastRun + (SCHEDULED_KEY to now))
                }
            }
        }
    }

    /** Block (polling) while an import is running or a job is running. */
    private suspend fun waitWhileBusy(components: DocumentComponents, deadline: Instant) {
        var waited = 0L
        while (deps.importActivity.busy || components.jobs.running.value != null) {
            // With 30-second steps this returns after 20 polls (600,000 ms), or sooner once the
            // deadline is reached. If nothing is busy, it returns at once without any delay.
            if (waited >= MAX_WAIT_MILLIS || !deps.clock.instant().isBefore(deadline)) return
            delay(WAIT_STEP_MILLIS)
            waited += WAIT_STEP_MILLIS
        }
    }

    private fun passFor(components: DocumentComponents): RunAutoSyncPass {
        // Throws IllegalArgumentException when the workspace has no auto-sync repository or web
        // fetcher.
        val autoSync = requireNotNull(components.autoSyncRepository) { "Auto Sync repository missing" }
        return RunAutoSyncPass(
            AutoSyncPassServices(
                repository = autoSync,
                documents = components.repository,
                sources = components.sourceRepository,
                importDocuments = components.useCases.importDocuments,
                deleteDocument = components.useCases.deleteDocument,
                webFetcher = requireNotNull(components.webFetcher) { "web fetcher missing" },
                rawStore = components.fileStore,
                scanner = FolderScanner(FolderExpander(deps.appConfig.ingestion), deps.ioDispatcher),
                ensureEmbeddingsReviveMarker = components::catchUpAfterRevive,
                queueImportFollowUps = components::queueImportFollowUps,
            ),
            deps.appConfig.autoSync,
            deps.appConfig.ingestion,
            deps.ioDispatcher,
            deps.clock,
            deps.logger,
        ) { activity.progress(it) }
    }

    companion object {
        /**
         * Reserved key in autoSyncLastRun for the workspace-wide scheduled stamp, kept alongside
         * the per-brain entries that are keyed by brain id value.
         */
        const val SCHEDULED_KEY = "*"
        const val WAIT_STEP_MILLIS = 30_000L
        const val MAX_WAIT_MILLIS = 600_000L
    }
}
