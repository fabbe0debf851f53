package com.dordatro.desktop.core.ai

import io.ktor.http.HttpStatusCode

/**
 * Interpreter for an own-key endpoint: only 401/403 count as an invalid key.
 */
object OwnKeyStatusInterpreter : ErrorInterpreter by
    ProviderStatusInterpreter(setOf(HttpStatusCode.Unauthorized.value, HttpStatusCode.Forbidden.value))
