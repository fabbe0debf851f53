/*
 * Holds one serializable diagnostics limit, defaulting to 4000.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Decoding uses the default when input omits the field.
 */
@Serializable
data class AgentDiagnosticsConfig(
    /** Per-run event-count cap. */
    val maxEventsPerRun: Int = 4000,
)
