@file:JvmName("OpenAiCompatibleAIProviderKt")

package com.dordatro.desktop.core.ai

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout

/**
 * Defaults are 10 s to connect and 300 s for the whole request.
 */
fun createAIHttpClient(
    engine: HttpClientEngine? = null,
    connectTimeoutMillis: Long = 10_000L,
    requestTimeoutMillis: Long = 300_000L,
): HttpClient {
    // Shared by both branches so an injected engine and the Java engine get identical settings.
    val configure: HttpClientConfig<*>.() -> Unit = {
        // The transport inspects non-2xx bodies itself so it can type the failure.
        expectSuccess = false

        // Bound both the connect phase and the whole request.
        install(HttpTimeout) {
            this.connectTimeoutMillis = connectTimeoutMillis
            this.requestTimeoutMillis = requestTimeoutMillis
        }
    }
    // Without an injected engine, the Java engine is used.
    return if (engine != null) HttpClient(engine, configure) else HttpClient(Java, configure)
}
