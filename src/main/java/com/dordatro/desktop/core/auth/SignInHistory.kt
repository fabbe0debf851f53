package com.dordatro.desktop.core.auth

/**
 * Whether this install has ever completed a sign-in.
 */
interface SignInHistory {
    suspend fun everSignedIn(): Boolean
    suspend fun recordSignedIn()

    companion object {
        /**
         * Default implementation: `everSignedIn()` always returns `true`
         * and `recordSignedIn()` is a no-op.
         */
        val Unknown: SignInHistory = object : SignInHistory {
            // Reporting true means callers using Unknown never see a first-time install.
            override suspend fun everSignedIn(): Boolean = true
            override suspend fun recordSignedIn() = Unit
        }
    }
}
