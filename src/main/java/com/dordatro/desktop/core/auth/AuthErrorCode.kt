package com.dordatro.desktop.core.auth

/**
 * Safe error codes for [AuthException]. Only the code and whether it is
 * retryable are meant to be surfaced — never the message.
 */
enum class AuthErrorCode(val retryable: Boolean) {
    /**
     * Only these first two codes are retryable; every other code is final.
     */
    PROVIDER_UNAVAILABLE(true),
    PORT_UNAVAILABLE(true),
    INVALID_GRANT(false),
    TIMED_OUT(false),
    USER_CANCELLED(false),
    BROWSER_LAUNCH_FAILED(false),
    STATE_MISMATCH(false),
    CALLBACK_REJECTED(false),
    NOT_AUTHENTICATED(false),
    SECRET_STORE_FAILURE(false),
    UNKNOWN(false),
}
