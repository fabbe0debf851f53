/*
 * Suspending calls, keyed by a subject bearer string, that list memberships or claim invitations.
 */
package com.dordatro.desktop.core.auth.team

interface TeamMembershipDiscoveryEndpoint {
    suspend fun memberships(subjectBearer: String): TeamMembershipDiscovery

    suspend fun claimInvitations(subjectBearer: String): Int
}
