package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.domain.ids.ChatTurnId

/** A prior turn referenced by the digest, with its completion state and sources. */
data class DigestTurnRef(
    val handle: String,
    val turnId: ChatTurnId,
    val completed: Boolean,
    val sources: List<String>,
)
