package com.dordatro.desktop.core.auth.team

/**
 * A setup/resume attempt failed at a known recovery boundary. Carries only the closed
 * [TeamSetupErrorCode].
 */
class TeamSetupException(
    val code: TeamSetupErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Mirrors the code's flag, so retry policy lives only in the enum.
     */
    val retryable: Boolean get() = code.retryable
}
