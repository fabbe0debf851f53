package com.dordatro.desktop.core.auth.team

interface TeamMembershipDiscoveryEndpoint {
    /**
     * Callers must handle a null result separately from an empty list or a zero count.
     */
    suspend fun memberships(subjectBearer: String): TeamMembershipDiscovery?

    suspend fun claimInvitations(subjectBearer: String): Int?
}
