package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.TeamJoinOperations

/**
 * Wired join operations, or the absence of identity.
 */
sealed interface TeamJoinSetup {
    /**
     * Only this case carries operations, so callers must match it before joining.
     */
    data class Ready(val operations: TeamJoinOperations) : TeamJoinSetup
    data object IdentityNotConfigured : TeamJoinSetup
}
