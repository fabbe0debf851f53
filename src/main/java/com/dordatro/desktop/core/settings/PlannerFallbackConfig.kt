/*
 * Holds serializable planner fallback settings; a missing literalSeedInThread field deserializes
 * to ALWAYS.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class PlannerFallbackConfig(
    val literalSeedInThread: LiteralSeedInThread = LiteralSeedInThread.ALWAYS
)
