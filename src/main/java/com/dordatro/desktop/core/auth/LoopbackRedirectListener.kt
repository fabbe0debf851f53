package com.dordatro.desktop.core.auth

/**
 * Listens for an OAuth redirect on a loopback address.
 */
interface LoopbackRedirectListener : AutoCloseable {
    /**
     * Must be sent unchanged in both the authorization URL and the code exchange.
     */
    val redirectUri: String

    suspend fun awaitRedirect(timeoutMillis: Long): CallbackResult?
}
