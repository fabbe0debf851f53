/*
 * Declares one suspend call that submits a recovery setup request and returns its result.
 */
package com.dordatro.desktop.core.auth.team

interface TeamRecoverySetupEndpoint {
    suspend fun setup(request: TeamRecoverySetupRequest): TeamRecoverySetupResult
}
