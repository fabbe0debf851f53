/*
 * Builds the auto-sync wiring for one workspace from the app dependencies. A single
 * AutoSyncActivity is shared by the runner and the returned components. The gate receives the
 * personal account only when it is configured (otherwise null), plus a lambda that re-checks
 * whether this workspace is personal. The scheduler is given gate::allowed and is returned
 * unstarted, so the caller must call start.
 */
@file:JvmName("AutoSyncComponentsKt")

package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.autosync.AutoSyncActivity
import com.dordatro.desktop.core.autosync.AutoSyncGate
import com.dordatro.desktop.core.autosync.AutoSyncScheduler
import com.dordatro.desktop.core.domain.ids.WorkspaceId

import kotlinx.coroutines.CoroutineScope

fun buildAutoSyncComponents(deps: AppDependencies, scope: CoroutineScope, workspaceId: WorkspaceId): AutoSyncComponents {
    val activity = AutoSyncActivity()
    val gate = AutoSyncGate(
        account = deps.personalAccount.takeIf { it.configured },
        settings = deps.settingsStore,
        clock = deps.clock,
        isPersonalWorkspace = { deps.isPersonalWorkspace(workspaceId) },
        logger = deps.logger,
    )
    val runner = WorkspaceAutoSyncRunner(deps, workspaceId, activity)
    val scheduler = AutoSyncScheduler(
        scope = scope,
        config = deps.appConfig.autoSync,
        clock = deps.clock,
        gate = gate::allowed,
        runner = runner,
        logger = deps.logger,
    )
    return AutoSyncComponents(workspaceId, scheduler, gate, activity)
}
