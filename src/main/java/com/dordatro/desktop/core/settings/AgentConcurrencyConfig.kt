package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * The weighted semaphore settings: [totalWeight] is the whole pool and [permits] holds the weight
 * each leaf class draws from it.
 *
 * Every field has a default, so a config without this section still decodes.
 */
@Serializable
data class AgentConcurrencyConfig(
    val totalWeight: Int = 8,
    val permits: LeafPermitsConfig = LeafPermitsConfig(),
) {
    /** [totalWeight] must be at least 1 and every leaf weight must lie in 1..[totalWeight]. */
    fun validate(): List<ConfigError> {
        val weights = listOf(
            permits.searchBranch,
            permits.rawRead,
            permits.structure,
            permits.metadata,
        )
        // A leaf heavier than the pool could never be granted, and zero or negative weights draw
        // nothing. Any bad value yields one error.
        return if (totalWeight >= 1 && weights.all { it in 1..totalWeight }) emptyList()
        else listOf(ConfigError.AgentConcurrencyInvalid)
    }
}
