/*
 * A join failure that carries a TeamJoinErrorCode; retryable reads that code's flag.
 */
package com.dordatro.desktop.core.data.team

class TeamJoinException(
    val code: TeamJoinErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    val retryable: Boolean get() = code.retryable
}
