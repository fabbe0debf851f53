package com.dordatro.desktop.core.auth.team

/**
 * A `sync_capability` token with its claims. [toString] carries only its `exp`,
 * never the token.
 */
class TeamSyncCapability(
    val token: String,
    val claims: TeamSyncCapabilityClaims,
) {
    /**
     * Only exp is printed, keeping the raw token out of logs.
     */
    override fun toString(): String = "TeamSyncCapability(exp=${claims.expiresAtMillis})"
}
