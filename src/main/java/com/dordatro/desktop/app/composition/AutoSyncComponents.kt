/*
 * Holds the auto-sync parts for one workspace and owns the scheduler's job. close cancels that job
 * and clears the field, so a later start call can launch a fresh job.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.autosync.AutoSyncActivity
import com.dordatro.desktop.core.autosync.AutoSyncGate
import com.dordatro.desktop.core.autosync.AutoSyncScheduler
import com.dordatro.desktop.core.domain.ids.WorkspaceId

import kotlinx.coroutines.Job

class AutoSyncComponents(
    val workspaceId: WorkspaceId,
    val scheduler: AutoSyncScheduler,
    val gate: AutoSyncGate,
    val activity: AutoSyncActivity,
) : AutoCloseable {
    private var job: Job? = null

    // Starts the scheduler once; later calls keep the running job.
    fun start() {
        if (job == null) {
            job = scheduler.start()
        }
    }

    override fun close() {
        job?.cancel()
        job = null
    }
}
