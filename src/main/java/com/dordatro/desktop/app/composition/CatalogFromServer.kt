package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.AiCatalog

/** Fetches the model catalog from the AI endpoint at [serverUrl] with [bearer]. */
private class CatalogFromServer(
    private val dependencies: AppDependencies,
    private val serverUrl: String,
    private val bearer: String,
) : suspend () -> AiCatalog {
    /**
     * Builds the endpoint for serverUrl on every call instead of holding one.
     */
    override suspend fun invoke(): AiCatalog = dependencies.dordatroAiEndpoint(serverUrl).catalog(bearer)
}
