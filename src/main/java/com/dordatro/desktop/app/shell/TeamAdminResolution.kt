package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.composition.TeamAdminContext

/** The resolved state of the team admin context. */
internal sealed interface TeamAdminResolution {
    data object Loading : TeamAdminResolution
    data class Ready(val context: TeamAdminContext) : TeamAdminResolution
    /**
     * Distinct from Loading: resolution has finished without yielding a context.
     */
    data object Unavailable : TeamAdminResolution
}
