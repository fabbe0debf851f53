package com.dordatro.desktop.core.auth.team

/**
 * A team-session attempt failed at a known recovery boundary. Carries only the
 * closed [TeamSessionErrorCode].
 */
class TeamSessionException(
    val code: TeamSessionErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Mirrors the code's flag, so retry policy lives only in the enum.
     */
    val retryable: Boolean get() = code.retryable
}
