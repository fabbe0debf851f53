package com.dordatro.desktop.core.auth

/**
 * An auth error carrying a safe [AuthErrorCode]. The message and [cause] are
 * diagnostic only; the code (and the derived `retryable`) is what gets surfaced.
 */
class AuthException(
    val code: AuthErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /** Derived from [code] so it can never disagree with it. */
    val retryable: Boolean get() = code.retryable
}
