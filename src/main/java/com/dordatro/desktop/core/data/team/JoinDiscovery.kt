package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamMembershipSummary

/**
 * Join-discovery outcome: the memberships (as [TeamMembershipSummary]) found for the signed-in
 * principal, or the reason none could be listed.
 */
sealed interface JoinDiscovery {
    /** No signed-in session to discover against. */
    data object SignedOut : JoinDiscovery

    /**
     * The discovery call failed - [retryable] is whether a retry is reasonable.
     */
    data class Unavailable(val retryable: Boolean) : JoinDiscovery

    /**
     * The principal has no membership under [providerEnvironment].
     */
    data class NoMembership(val providerEnvironment: String) : JoinDiscovery

    /**
     * The memberships found under [providerEnvironment]; [joinable] narrows them to the ones
     * that can be joined.
     */
    data class Candidates(
        val providerEnvironment: String,
        val memberships: List<TeamMembershipSummary>,
    ) : JoinDiscovery {
        /**
         * Recomputed on every read, so it follows memberships; it may be empty even when
         * memberships is not, and as a body property it is left out of equals, hashCode and
         * toString.
         */
        val joinable: List<TeamMembershipSummary>
            get() = memberships.filter { it.isJoinable }
    }
}
