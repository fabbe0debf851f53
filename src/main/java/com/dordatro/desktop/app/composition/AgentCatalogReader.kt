/*
 * Fetches the AI catalog from the endpoint, passing the string inside the team control token that
 * was given at construction.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlToken

internal class AgentCatalogReader(
    private val endpoint: DordatroAiEndpoint,
    private val token: TeamControlToken,
) {
    suspend operator fun invoke(): AiCatalog = endpoint.catalog(token.token)
}
