/*
 * Carries one sign-in result: the access and refresh tokens, the access token's expiry in
 * milliseconds, and who signed in.
 */
package com.dordatro.desktop.core.auth

/**
 * Callers must pass sessionId and organizationId, even as null; the last three fields default to
 * null.
 */
data class TokenResult(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtMillis: Long,
    val subject: String,
    val sessionId: String?,
    val organizationId: String?,
    /** Human-readable identity; null when not available. */
    val displayName: String? = null,
    val displayEmail: String? = null,
    val method: SignInMethod? = null,
)
