/*
 * Unchecked exception that pairs a TeamLifecycleErrorCode with a message and an optional cause.
 */
package com.dordatro.desktop.core.domain.team

class TeamLifecycleException(
    val code: TeamLifecycleErrorCode,
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause)
