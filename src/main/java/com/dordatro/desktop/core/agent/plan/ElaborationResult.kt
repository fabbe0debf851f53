package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.SeedBlock

/**
 * The result of building elaboration context for one turn: the combined
 * [block] (or null when no part produced anything), whether a prior seed
 * was reused and whether a widened retrieval contributed.
 */
internal data class ElaborationResult(
    val block: SeedBlock?,
    val reused: Boolean,
    val widened: Boolean,
)
