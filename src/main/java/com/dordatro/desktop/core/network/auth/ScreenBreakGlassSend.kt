package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken

import io.ktor.client.statement.HttpResponse

/** Runs the request with the bearer string of the given control token. */
internal suspend fun screenBreakGlassSend(
    token: TeamControlToken,
    request: suspend (String) -> HttpResponse,
): HttpResponse = request(token.token)
