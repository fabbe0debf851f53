/*
 * Handles each emitted signed-in flag by logging it and, on sign-in, launching an account refresh
 * followed by a trial auto-start. On every emission it then reconciles the sync manager and
 * launches an immediate sync for each running personal workspace. Failures are logged and not
 * rethrown.
 */
package com.dordatro.desktop.app.composition

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class WatchAccountSessionCollector(
    private val owner: AppDependencies,
    private val scope: CoroutineScope,
    private val launchScope: CoroutineScope,
    private val serverUrl: String,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        owner.logger.info("account_session_changed", "signedIn" to value)
        if (value) {
            // Launched on scope, so emit does not wait for the refresh.
            scope.launch {
                runCatching { owner.personalAccount.refresh() }
                    .onFailure { owner.logger.info("account_refresh_after_sign_in_failed") }
                // Runs even when the refresh failed.
                owner.autoStartTrialIfEligible()
            }
        }
        // launchScope only receives runCatching and launches nothing, so this block runs inline in
        // emit.
        launchScope.runCatching {
            val manager = owner.workspaceSyncManager(scope, serverUrl)
            manager.reconcile()
            // Trigger an immediate sync for every running personal workspace.
            manager.runningWorkspaces()
                .filter { owner.workspaceKind(it) == "PERSONAL" }
                .forEach { scope.launch { manager.syncNow(it) } }
        }.onFailure {
            owner.logger.warn("account_session_sync_resume_failed")
        }
    }
}
