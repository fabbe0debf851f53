/*
 * The session is always in exactly one of these four states, so callers can handle them with an
 * exhaustive when.
 */
package com.dordatro.desktop.core.auth

/**
 * Authentication session lifecycle.
 */
sealed interface AuthSessionState {
    data class SignedOut(
        val reason: SignedOutReason,
    ) : AuthSessionState

    data object Authenticating : AuthSessionState

    /**
     * The expiry is held in milliseconds, and only this state carries token details.
     */
    data class Active(
        val subject: String,
        val organizationId: String?,
        val sessionId: String?,
        val accessTokenExpiresAtMillis: Long,
    ) : AuthSessionState

    data class ProviderUnavailable(
        val organizationId: String?,
    ) : AuthSessionState
}
