/*
 * Declares suspending operations to read and update a team AI policy, each taking a control token.
 */
package com.dordatro.desktop.core.ai.team

import com.dordatro.desktop.core.auth.team.TeamControlToken

interface TeamAiGatewayEndpoint {
    suspend fun policy(controlToken: TeamControlToken): TeamAiPolicy
    /**
     * Takes the expected policy version with the new settings, and the member default cap may be
     * null.
     */
    suspend fun updatePolicy(
        controlToken: TeamControlToken,
        expectedPolicyVersion: Long,
        mode: TeamAiPolicyMode,
        residualCheckEnabled: Boolean,
        memberDefaultCapTokens: Long?,
    ): TeamAiPolicy
}
