package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.network.auth.KtorDordatroAiEndpoint

/** Closes one managed run through the endpoint with the given bearer token. */
internal class ManagedRunCloser(private val endpoint: KtorDordatroAiEndpoint) {
    /**
     * Failures from closeRun reach the caller unchanged; nothing here catches or retries.
     */
    suspend operator fun invoke(
        bearer: String,
        runId: String,
    ) {
        endpoint.closeRun(bearer, runId)
    }
}
