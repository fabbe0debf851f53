/*
 * Gateway failure carrying an error code and an optional HTTP status.
 */
package com.dordatro.desktop.core.ai.team

class TeamAiGatewayException(
    val code: TeamAiGatewayErrorCode,
    message: String,
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Read from the code on each access, so it always matches the code's flag.
     */
    val retryable: Boolean
        get() = code.retryable
}
