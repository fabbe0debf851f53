package com.dordatro.desktop.core.auth.team

/**
 * Transport seam for the service challenge/exchange session.
 *
 * `requestChallenge` and `exchange` are the two legs of the session.
 */
interface TeamSessionEndpoint {
    /** Request a server challenge for [request]. */
    suspend fun requestChallenge(request: TeamChallengeRequest): TeamChallenge

    /** Exchange a [request] for the [TeamControlToken]. */
    suspend fun exchange(request: TeamExchangeRequest): TeamControlToken
}
