package com.dordatro.desktop.core.auth.team

/**
 * Two-step team device registration: request a scoped challenge, then commit
 * the signed proof for it.
 */
interface TeamDeviceRegistrationEndpoint {
    suspend fun requestChallenge(
        request: TeamDeviceRegisterChallengeRequest,
    ): TeamDeviceScopedChallenge

    suspend fun commit(request: TeamDeviceProofCommit): TeamDeviceParticipation
}
