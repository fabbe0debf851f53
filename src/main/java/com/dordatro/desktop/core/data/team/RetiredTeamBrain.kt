package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.BrainId

/** One team Brain this device retired, with the [reason] it was retired. */
data class RetiredTeamBrain(
    val brainId: BrainId,
    val name: String,
    val reason: RetiredTeamBrainReason = RetiredTeamBrainReason.ACCESS_REMOVED,
)
