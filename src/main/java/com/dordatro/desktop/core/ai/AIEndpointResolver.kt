package com.dordatro.desktop.core.ai

/**
 * The live AI endpoint.
 *
 * Callers resolve the [com.dordatro.desktop.core.ai.AIProviderConfig] at use
 * time rather than capturing it at construction.
 *
 * Returns null while no provider is configured.
 */
interface AIEndpointResolver {
    /**
     * Called at each use so a provider change applies without rebuilding callers.
     */
    suspend fun resolveConfig(): AIProviderConfig?
}
