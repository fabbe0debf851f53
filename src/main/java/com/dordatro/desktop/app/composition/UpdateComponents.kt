package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.update.UpdateCoordinator

import io.ktor.client.HttpClient

/**
 * Risultato del wiring degli aggiornamenti: il [coordinator] e il client HTTP che lo alimenta.
 * [close] chiude il client HTTP.
 */
class UpdateComponents(
    val coordinator: UpdateCoordinator,
    private val httpClient: HttpClient,
) : AutoCloseable {
    /**
     * Only the HTTP client is released; the coordinator is not closed.
     */
    override fun close() {
        httpClient.close()
    }
}
