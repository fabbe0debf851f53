/*
 * Serializable scope setting whose maxManifestEntries defaults to 25,000 when absent.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class AgentScopeConfig(
    val maxManifestEntries: Int = 25_000,
)
