/*
 * Suspending calls that trade an authorization code with its PKCE verifier, or a refresh token,
 * for a TokenResult, and end a session.
 */
package com.dordatro.desktop.core.auth

interface AuthTokenEndpoint {
    suspend fun exchangeAuthorizationCode(
        clientId: String,
        code: String,
        codeVerifier: String,
        redirectUri: String,
    ): TokenResult

    suspend fun refresh(
        clientId: String,
        refreshToken: String,
        organizationId: String?,
    ): TokenResult

    suspend fun logout(
        clientId: String,
        sessionId: String?,
    )
}
