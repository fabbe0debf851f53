package com.dordatro.desktop.core.ai.dordatro

/**
 * Wire-level access to the Dordatro AI endpoints. Every call is authorized
 * with the supplied bearer token; failures throw [DordatroAiEndpointException].
 */
interface DordatroAiEndpoint {

    /** Reads the caller's AI catalog. */
    suspend fun catalog(bearer: String): AiCatalog

    /** Reads the caller's usage view. */
    suspend fun usage(bearer: String): AiUsageView

    /** Reads the team-member usage roster. */
    suspend fun memberUsage(bearer: String): TeamMembersUsage

    /**
     * Sets one member's token cap.
     *
     * @param capTokens the cap in tokens, or `null` to clear it.
     * @return the cap the server now holds.
     */
    suspend fun setMemberCap(
        bearer: String,
        principalId: String,
        capTokens: Long?,
    ): TeamMemberCapResult
}
