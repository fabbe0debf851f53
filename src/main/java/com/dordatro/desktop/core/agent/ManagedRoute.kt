package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.team.TeamAiPolicy

/**
 * A managed AI route: its model catalog, the relay it is reached through and
 * the team policy, if any.
 */
class ManagedRoute(
    val catalog: AiCatalog,
    val relayUrl: String,
    val policy: TeamAiPolicy?,
    val catalogReused: Boolean = false,
)
