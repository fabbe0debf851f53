package com.dordatro.desktop.core.ai.dordatro

/**
 * Failure of an [DordatroAiEndpoint] call, carrying the wire code (if any),
 * the HTTP status (if any) and whether the call may be retried.
 */
internal class DordatroAiEndpointException(
    val wireCode: String?,
    val httpStatus: Int?,
    val retryable: Boolean,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
