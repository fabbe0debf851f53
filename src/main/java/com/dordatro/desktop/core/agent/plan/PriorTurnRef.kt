package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.domain.ids.ChatTurnId

/**
 * Reference to a prior turn: a planner-facing [handle] paired with the turn's
 * identity.
 */
data class PriorTurnRef(
    val handle: String,
    val turnId: ChatTurnId,
)
