package com.dordatro.desktop.core.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * Defaults for identity, cancelSignIn and lastSignInMethod leave implementations only the core
 * session operations.
 */
interface IdentitySessionProvider {
    /**
     * Profile metadata of the signed-in account, or `null` when none is known.
     */
    val identity: StateFlow<AccountIdentity?> get() = NO_ACCOUNT_IDENTITY
    fun restore()
    val state: StateFlow<AuthSessionState>
    suspend fun signIn(organizationId: String? = null): AuthSessionState

    /**
     * Cancels an in-flight [signIn]. Does nothing by default.
     */
    fun cancelSignIn() {}

    /**
     * The method used by the most recent sign-in attempt, or `null` if none is known.
     */
    val lastSignInMethod: SignInMethod? get() = null
    suspend fun accessToken(): String?
    suspend fun switchOrganization(organizationId: String): AuthSessionState
    suspend fun signOut(): SignOutResult
}
