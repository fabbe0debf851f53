/*
 * Pairs the Brain summaries with a revoked list that can be null, which differs from empty.
 */
package com.dordatro.desktop.core.domain.team

data class TeamBrainListing(
    val brains: List<TeamBrainSummary>,
    val revoked: List<RevokedTeamBrain>?,
)
