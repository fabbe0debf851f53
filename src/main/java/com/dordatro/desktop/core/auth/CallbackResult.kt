/*
 * Holds the redirect's outcome, either a code or a provider error, with any returned state.
 */
package com.dordatro.desktop.core.auth

sealed interface CallbackResult {
    data class Code(
        val code: String,
        val state: String?,
    ) : CallbackResult

    data class ProviderError(
        val error: String,
        val state: String?,
    ) : CallbackResult
}
