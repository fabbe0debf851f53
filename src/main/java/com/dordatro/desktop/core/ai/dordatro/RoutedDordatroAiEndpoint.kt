package com.dordatro.desktop.core.ai.dordatro

/**
 * Resolves the live DordatroAI endpoint per call and delegates to it.
 */
internal class RoutedDordatroAiEndpoint(
    private val resolve: suspend () -> DordatroAiEndpoint?,
) : DordatroAiEndpoint {
    /**
     * Calls resolve on every use rather than caching, so each delegate reaches the endpoint
     * current at that moment. A null result throws DordatroAiEndpointException instead of failing
     * later.
     */
    private suspend fun target(): DordatroAiEndpoint =
        resolve()
            ?: throw DordatroAiEndpointException(
                null,
                null,
                false,
                "dordatro control plane not configured",
            )

    override suspend fun catalog(bearer: String): AiCatalog = target().catalog(bearer)

    override suspend fun usage(bearer: String): AiUsageView = target().usage(bearer)

    override suspend fun memberUsage(bearer: String): TeamMembersUsage = target().memberUsage(bearer)

    override suspend fun setMemberCap(
        bearer: String,
        principalId: String,
        capTokens: Long?,
    ): TeamMemberCapResult = target().setMemberCap(bearer, principalId, capTokens)
}
