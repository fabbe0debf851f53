package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlToken

/** Fetches the model catalog from [endpoint] with the team control [token]. */
private class CatalogFromToken(
    private val endpoint: DordatroAiEndpoint,
    private val token: TeamControlToken,
) : suspend () -> AiCatalog {
    /**
     * Uses the token captured at construction; a refreshed token needs a new instance.
     */
    override suspend fun invoke(): AiCatalog = endpoint.catalog(token.token)
}
