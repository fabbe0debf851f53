package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.data.brain.BrainDeleter
import com.dordatro.desktop.core.domain.brain.BrainError
import com.dordatro.desktop.core.domain.brain.BrainException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.logging.Logger

/**
 * Deletes a team brain on the server, then removes the local copy.
 *
 * The server is asked first: if it refuses the delete, the error propagates and the
 * local copy is left in place.
 *
 * The outcome of the local removal is logged, never surfaced as a failure.
 */
class TeamBrainDeletion(
    private val listBrains: suspend () -> List<TeamBrainSummary>,
    private val deleteOnServer: suspend (TeamBrainSummary) -> Unit,
    private val removeLocalCopy: suspend (BrainId) -> Boolean,
    private val logger: Logger,
) : BrainDeleter {

    /**
     * A brain missing from the list or already deleting or deleted skips the server call, but its
     * local copy is still removed.
     */
    override suspend fun delete(brainId: BrainId) {
        // A failed listing is mapped like a refused delete, so nothing local is touched.
        val current = team(brainId) { listBrains() }.firstOrNull { it.brainId == brainId }
        logger.info("team_brain_delete_started", "brainId" to brainId.value, "lifecycle" to current?.lifecycle?.name)
        // An already deleting or deleted brain needs no second server delete
        if (current == null || current.lifecycle in GONE) {
            // Nothing remote to remove
        } else {
            // No local removal if the server refuses the delete
            team(brainId) { deleteOnServer(current) }
            logger.info("team_brain_delete_server_accepted", "brainId" to brainId.value)
        }
        // Best-effort local removal: its result is logged but does not decide the outcome.
        val cleared = removeLocalCopy(brainId)
        logger.info("team_brain_delete_local_copy", "brainId" to brainId.value, "removed" to cleared)
    }

    /**
     * Only TeamSetupException is mapped; any other exception passes through unchanged.
     */
    private suspend fun <T> team(brainId: BrainId, block: suspend () -> T): T = try {
        block()
    } catch (error: TeamSetupException) {
        logger.warn("team_brain_delete_refused", "brainId" to brainId.value, "code" to error.code.name)
        // A non-owner gets a distinct, user-facing refusal; everything else stays opaque
        // so no internal server message reaches the UI
        val mapped = if (error.code == TeamSetupErrorCode.ROLE_FORBIDDEN) {
            BrainError.TeamOwnerOnly
        } else {
            BrainError.PersistenceFailure
        }
        // The original exception is kept as the cause for logs, not shown to the user.
        throw BrainException(mapped, error)
    }

    private companion object {
        val GONE = setOf(TeamBrainLifecycle.DELETING, TeamBrainLifecycle.DELETED)
    }
}
