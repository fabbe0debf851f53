package com.dordatro.desktop.core.domain.chat

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * One selected Brain captured on a turn: its id plus a snapshot of its display name.
 */
data class TurnScopeBrain(
    val brainId: BrainId,
    val displayNameSnapshot: String,
)
