package com.dordatro.desktop.core.network.auth

import io.ktor.client.statement.HttpResponse

/** Runs the mutation request and returns its response. */
internal suspend inline fun teamRecoveryAuthorityMutationBody(
    request: suspend () -> HttpResponse,
): HttpResponse = request()
