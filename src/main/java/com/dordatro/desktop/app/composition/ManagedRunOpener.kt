/*
 * Opens a run on the Ktor endpoint from a bearer and a key, returning its string.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.network.auth.KtorDordatroAiEndpoint

internal class ManagedRunOpener(private val endpoint: KtorDordatroAiEndpoint) {
    suspend operator fun invoke(bearer: String, key: String): String = endpoint.openRun(bearer, key)
}
