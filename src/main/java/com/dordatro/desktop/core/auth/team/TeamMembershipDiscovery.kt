/*
 * Pairs a provider environment string with a list of membership summaries.
 */
package com.dordatro.desktop.core.auth.team

data class TeamMembershipDiscovery(
    val providerEnvironment: String,
    val memberships: List<TeamMembershipSummary>,
)
