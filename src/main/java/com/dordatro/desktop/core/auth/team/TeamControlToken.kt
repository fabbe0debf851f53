/*
 * Pairs a raw control token string with its decoded claims; toString prints only the jti and
 * expiry, never the token string.
 */
package com.dordatro.desktop.core.auth.team

class TeamControlToken(
    val token: String,
    val claims: TeamControlTokenClaims,
) {
    override fun toString(): String =
        "TeamControlToken(jti=${claims.jti}, exp=${claims.expiresAtMillis})"
}
