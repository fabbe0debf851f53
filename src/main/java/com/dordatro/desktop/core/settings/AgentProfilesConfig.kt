/*
 * Serializable pair of run profiles, each defaulting to its preset constant when absent.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class AgentProfilesConfig(
    val standard: RunProfileConfig = RunProfileConfig.STANDARD,
    val deepSource: RunProfileConfig = RunProfileConfig.DEEP_SOURCE,
) {
    /**
     * Standard errors come first; distinct drops repeats, keeping first occurrences.
     */
    fun validate(): List<ConfigError> = (standard.validate() + deepSource.validate()).distinct()
}
