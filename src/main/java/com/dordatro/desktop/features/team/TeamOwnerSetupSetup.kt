package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.TeamOwnerSetupOperations

/**
 * Only Ready carries operations, so callers must match it before any setup call.
 */
sealed interface TeamOwnerSetupSetup {
    data class Ready(val operations: TeamOwnerSetupOperations) : TeamOwnerSetupSetup

    /** Setup state when no team identity has been configured. */
    data object IdentityNotConfigured : TeamOwnerSetupSetup
}
