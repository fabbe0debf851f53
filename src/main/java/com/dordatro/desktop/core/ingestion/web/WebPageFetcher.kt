package com.dordatro.desktop.core.ingestion.web

import com.dordatro.desktop.core.settings.WebFetchConfig

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout

import java.net.Inet6Address
import java.net.InetAddress

/**
 * Fetches a URL into a [FetchedPage] for the ingestion pipeline. Failures surface as
 * [com.dordatro.desktop.core.domain.document.DocumentException].
 */
interface WebPageFetcher {
    /**
     * The caller owns the returned temp file and must delete it.
     */
    suspend fun fetch(url: String): FetchedPage
}

/** Converts the user-facing timeout setting into Ktor's millisecond deadlines for every phase. */
private const val MILLIS_PER_SECOND = 1_000L

/**
 * Builds the fetch client: redirects are not followed, non-2xx responses do not throw, and
 * request/socket/connect timeouts come from [config].
 *
 * When [engine] is null the Java engine is used.
 */
fun createWebFetchClient(config: WebFetchConfig, engine: HttpClientEngine? = null): HttpClient {
    // A 30-second setting gives 30_000 ms, used for the request, socket and connect deadlines
    // alike.
    val millis = config.timeoutSeconds * MILLIS_PER_SECOND
    val configure: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = false
        followRedirects = false
        install(HttpTimeout) {
            requestTimeoutMillis = millis
            socketTimeoutMillis = millis
            connectTimeoutMillis = millis
        }
    }
    // Both branches take the same configure block, so an injected engine gets the same redirect,
    // status and timeout handling.
    return if (engine != null) HttpClient(engine, configure) else HttpClient(Java, configure)
}

/** Loopback, link-local, site-local, wildcard and multicast addresses, plus IPv6 unique-local (fc00::/7). */
private const val IPV6_ULA_MASK = 0xFE
private const val IPV6_ULA_PREFIX = 0xFC

/**
 * Masking the first byte with 0xFE keeps its top seven bits, so first bytes 0xFC and 0xFD both
 * match fc00::/7.
 */
fun InetAddress.isLocalNetwork(): Boolean =
    isLoopbackAddress || isLinkLocalAddress || isSiteLocalAddress ||
        isAnyLocalAddress || isMulticastAddress ||
        (this is Inet6Address && (address[0].toInt() and IPV6_ULA_MASK) == IPV6_ULA_PREFIX)
