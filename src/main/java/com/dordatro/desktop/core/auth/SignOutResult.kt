/*
 * Sign-out either revoked at the provider or cleared only local state.
 */
package com.dordatro.desktop.core.auth

/**
 * Outcome of a sign-out.
 */
sealed interface SignOutResult {
    data object RevokedAtProvider : SignOutResult
    data object ClearedLocallyProviderUnreachable : SignOutResult
}
