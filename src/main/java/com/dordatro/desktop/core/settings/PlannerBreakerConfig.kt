/*
 * Serializable breaker settings with defaults, plus a check on their ranges.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class PlannerBreakerConfig(
    val failures: Int = 3,
    val window: Int = 10,
    val minSamples: Int = 5,
    val failureRate: Double = 0.30,
    val openSeconds: Int = 60,
) {
    /**
     * True only when failures, minSamples and openSeconds are at least 1, window is at least
     * minSamples, and failureRate is in (0, 1]; the defaults pass.
     */
    fun isValid(): Boolean =
        failures >= 1 &&
            minSamples >= 1 &&
            window >= minSamples &&
            failureRate > 0.0 &&
            failureRate <= 1.0 &&
            openSeconds >= 1
}
