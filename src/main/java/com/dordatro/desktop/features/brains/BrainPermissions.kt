package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.team.TeamBrainRole

/**
 * Operations gated on the principal's team-brain role: Add Files is manage-or-contribute; delete is manage-only.
 */
data class BrainPermissions(
    val canAddFiles: Boolean = true,
    val canDelete: Boolean = true,
) {
    companion object {
        /** Everything enabled. */
        val Unrestricted = BrainPermissions()

        /** Derives the gates from a team-brain role; a null role gets [Unrestricted]. */
        fun forTeamRole(role: TeamBrainRole?): BrainPermissions = when (role) {
            // READER gets neither gate, and CONTRIBUTOR adds files but cannot delete.
            TeamBrainRole.READER -> BrainPermissions(canAddFiles = false, canDelete = false)
            TeamBrainRole.CONTRIBUTOR -> BrainPermissions(canAddFiles = true, canDelete = false)
            TeamBrainRole.MANAGER, null -> Unrestricted
        }
    }
}
