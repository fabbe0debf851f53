package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamPendingDevice

/** Pending device together with its comparison phrase. */
class TeamApproverSas internal constructor(
    internal val pending: TeamPendingDevice,
    /** Words of the comparison phrase. */
    val words: List<String>,
)
