/*
 * Serializable settings holding two integer limits for agent summaries, each with a default.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class AgentSummaryConfig(
    val fullReadTokens: Int = 24_000,
    val maxTargetedUnits: Int = 60,
)
