package com.dordatro.desktop.core.auth

/**
 * Why the user is signed out.
 */
enum class SignedOutReason {
    /**
     * Adding a constant breaks exhaustive `when` expressions over this enum.
     */
    NEVER_SIGNED_IN,
    USER_SIGNED_OUT,
    REFRESH_INVALID_GRANT,
}
