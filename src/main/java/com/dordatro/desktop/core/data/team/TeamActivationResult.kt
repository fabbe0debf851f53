/*
 * The outcome of team activation is either Activated or Waiting with one reason naming what is
 * missing, so callers can match on the sealed cases exhaustively.
 */
package com.dordatro.desktop.core.data.team

sealed interface TeamActivationResult {
    data object Activated : TeamActivationResult
    data class Waiting(val reason: Reason) : TeamActivationResult

    enum class Reason {
        PROFILE_MISSING,
        SERVER_AUTHORITY_UNAVAILABLE,
        SERVER_AUTHORITY_OUT_OF_SCOPE,
        SERVER_AUTHORITY_EXPIRED,
        MEMBER_PRIVATE_KEY_MISSING,
        ORGANIZATION_DIRECTORY_KEY_MISSING,
    }
}
