/*
 * Re-checks a locked workspace's lock. If it is cleared, the shell returns to Home and switches to
 * that workspace. Otherwise the new reason replaces the old one.
 */
package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamLockReason
import java.util.concurrent.CancellationException

internal suspend fun AppShellViewModel.recheckTeamLocked(
    recheck: suspend (WorkspaceId) -> TeamLockReason?,
    locked: AppDestination.TeamLocked,
) {
    try {
        val reason = recheck(locked.workspaceId)
        if (reason == null) {
            destinationBeforeTeamLocked = null
            destination.value = AppDestination.Home
            switchWorkspace(locked.workspaceId)
        } else if (destination.value == locked) {
            // Only refresh the reason if the user is still on this exact locked screen.
            destination.value = locked.copy(reason = reason)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Leave the lock state unchanged; only the failure cause is logged.
        logger.warn(
            "team_lock_recheck_failed",
            "cause" to (e::class.simpleName ?: "unknown"),
        )
    } finally {
        // Runs on every exit path, including cancellation, so the checking flag never stays set.
        teamLockCheckingFlow.value = false
    }
}
