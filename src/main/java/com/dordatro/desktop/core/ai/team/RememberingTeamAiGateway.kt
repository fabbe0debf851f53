/*
 * Wraps a team AI gateway endpoint so that every policy read or update also hands the resulting
 * policy mode to a caller-supplied callback. Both calls forward their arguments unchanged to the
 * delegate. The callback runs only after the delegate returns, so a thrown failure leaves the
 * remembered mode untouched.
 */
package com.dordatro.desktop.core.ai.team

import com.dordatro.desktop.core.auth.team.TeamControlToken

internal class RememberingTeamAiGateway(
    private val delegate: TeamAiGatewayEndpoint,
    private val remember: suspend (TeamAiPolicyMode) -> Unit,
) : TeamAiGatewayEndpoint {
    override suspend fun policy(controlToken: TeamControlToken): TeamAiPolicy =
        delegate.policy(controlToken).also { remember(it.mode) }

    /**
     * Remembers the mode from the returned policy, not the mode argument, so the callback sees
     * what the delegate returned.
     */
    override suspend fun updatePolicy(
        controlToken: TeamControlToken,
        expectedPolicyVersion: Long,
        mode: TeamAiPolicyMode,
        residualCheckEnabled: Boolean,
        memberDefaultCapTokens: Long?,
    ): TeamAiPolicy =
        delegate.updatePolicy(
            controlToken = controlToken,
            expectedPolicyVersion = expectedPolicyVersion,
            mode = mode,
            residualCheckEnabled = residualCheckEnabled,
            memberDefaultCapTokens = memberDefaultCapTokens,
        ).also { remember(it.mode) }
}
