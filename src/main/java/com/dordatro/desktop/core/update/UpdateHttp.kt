package com.dordatro.desktop.core.update

import com.dordatro.desktop.core.settings.UpdatesConfig
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout

private const val MILLIS_PER_SECOND = 1_000L

/**
 * The HTTP client used by the updater.
 *
 * - `expectSuccess = false` so a non-2xx status does not throw before the caller can map it.
 * - Connect and socket timeouts come from [config]; the request timeout is unbounded so a long
 *   download is not cut off while the connection stays alive.
 *
 * [engine] may be injected; when null the Java engine is used.
 */
fun createUpdateHttpClient(config: UpdatesConfig, engine: HttpClientEngine? = null): HttpClient {
    val configure: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = false
        install(HttpTimeout) {
            // The config is in seconds; 30 becomes 30_000 ms here.
            connectTimeoutMillis = config.connectTimeoutSeconds * MILLIS_PER_SECOND
            socketTimeoutMillis = config.socketTimeoutSeconds * MILLIS_PER_SECOND
            // A stalled download still ends at the socket timeout; only the overall request limit
            // is lifted.
            requestTimeoutMillis = Long.MAX_VALUE
        }
    }
    // An injected engine gets the same timeouts and status handling as Java.
    return if (engine != null) HttpClient(engine, configure) else HttpClient(Java, configure)
}
