package com.dordatro.desktop.core.auth.team

/**
 * The `setup_capability` token with its claims. [toString] carries only its `exp`,
 * never the token.
 */
class TeamSetupCapability(
    val token: String,
    val claims: TeamSetupCapabilityClaims,
) {
    /**
     * Keeps the raw token out of logs and string templates.
     */
    override fun toString(): String = "TeamSetupCapability(exp=${claims.expiresAtMillis})"
}
