/*
 * Classifies a bare HTTP status into an AIError; branches are checked in order, so specific
 * statuses are matched before the 4xx range.
 */
@file:JvmName("ErrorInterpreterKt")

package com.dordatro.desktop.core.ai

import io.ktor.http.HttpStatusCode

/**
 * Maps a bare HTTP status to an [AIError] without looking at the body.
 */
internal fun statusOnlyError(status: Int): AIError = when {
    status == HttpStatusCode.Unauthorized.value || status == HttpStatusCode.Forbidden.value ->
        AIError.AuthenticationFailed
    status == HttpStatusCode.NotFound.value -> AIError.ModelUnavailable
    status == HttpStatusCode.RequestTimeout.value -> AIError.Timeout
    status == HttpStatusCode.TooManyRequests.value -> AIError.RateLimited()
    // Remaining 4xx codes, such as 422, become ProviderRejectedRequest; 5xx and non-error codes
    // fall to UnknownProviderFailure.
    status in HttpStatusCode.BadRequest.value until HttpStatusCode.InternalServerError.value ->
        AIError.ProviderRejectedRequest(status)
    else -> AIError.UnknownProviderFailure(status)
}
