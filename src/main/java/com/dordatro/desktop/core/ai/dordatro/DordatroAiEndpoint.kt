package com.dordatro.desktop.core.ai.dordatro

/**
 * Wire-level access to the Dordatro AI endpoints. Every call is authorized
 * with the supplied bearer token.
 */
internal interface DordatroAiEndpoint {

    /** Reads the caller's AI catalog, or `null` when none is returned. */
    suspend fun catalog(bearer: String): AiCatalog?

    /** Reads the caller's usage view, or `null` when none is returned. */
    suspend fun usage(bearer: String): AiUsageView?

    /** Reads the team-member usage roster, or `null` when none is returned. */
    suspend fun memberUsage(bearer: String): TeamMembersUsage?

    /**
     * Sets one member's token cap.
     *
     * @param capTokens the cap in tokens, or `null`.
     * @return the [TeamMemberCapResult] on success, or `null`.
     */
    suspend fun setMemberCap(
        bearer: String,
        principalId: String,
        capTokens: Long?,
    ): TeamMemberCapResult?
}
