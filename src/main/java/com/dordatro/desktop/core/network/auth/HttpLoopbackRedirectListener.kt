package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.AuthErrorCode
import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.CallbackResult
import com.dordatro.desktop.core.auth.LoopbackRedirectListener
import com.dordatro.desktop.core.auth.LoopbackRedirectListenerFactory
import com.dordatro.desktop.core.logging.Logger
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * [LoopbackRedirectListener] implementation backed by the JDK's
 * `com.sun.net.httpserver.HttpServer`.
 *
 * The browser's hit on the loopback callback is a plain HTTP `GET`.
 * `HttpServer` parses the request for us and gives us an
 * exchange-handler dispatch model, plus it owns the start / stop
 * lifecycle.
 *
 * Lifecycle
 * ---------
 * - Bind happens at factory time so the caller knows which port
 *   to put in the `redirect_uri`.
 * - A single context `/` handles every path; if the path doesn't match
 *   the configured callback path, we respond 404 so a stray request
 *   can't complete the await.
 * - A request to the callback path completes the [CompletableDeferred]
 *   with either [CallbackResult.Code] (with `code` + `state`) OR
 *   [CallbackResult.ProviderError] (with `error` + `state`). Later
 *   requests still get a page but don't overwrite the result.
 * - [close] stops the server immediately.
 */
class HttpLoopbackRedirectListener private constructor(
    private val server: HttpServer,
    private val callbackPath: String,
    override val redirectUri: String,
    private val logger: Logger,
) : LoopbackRedirectListener {
    /**
     * Completes at most once. The first request to the callback path decides the result, and later
     * `complete` calls have no effect.
     */
    private val result = CompletableDeferred<CallbackResult>()

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            // This is an exact string match on the path without its query, so a trailing slash or
            // a different case gets a 404 and leaves the await pending.
            if (path != callbackPath) {
                respond(exchange, HTTP_NOT_FOUND, NOT_FOUND_BODY)
                return
            }
            // The raw query is split before decoding, so an encoded `&` or `=` inside a value
            // cannot create or break a pair.
            val params = parseQuery(exchange.requestURI.rawQuery)
            val secondParam = params["state"]
            val resolved: CallbackResult =
                when {
                    // Expose the OAuth `error` value verbatim so callers
                    // can route on it (`access_denied`, `invalid_scope`, ...).
                    params["error"] != null ->
                        CallbackResult.ProviderError(
                            error = params.getValue("error"),
                            state = secondParam,
                        )
                    // `error` is checked first, so a redirect carrying both `error` and `code`
                    // resolves as a provider error.
                    params["code"] != null ->
                        CallbackResult.Code(
                            code = params.getValue("code"),
                            state = secondParam,
                        )
                    else ->
                        // Structurally wrong redirect (no `code`, no
                        // `error`). Surface as a provider error rather
                        // than waiting for a code that never comes.
                        CallbackResult.ProviderError(
                            error = "invalid_request",
                            state = secondParam,
                        )
                }
            // The result is completed before the page is written. If writing then fails, the
            // outcome stays as it is and the `io_error` completion below has no effect.
            result.complete(resolved)
            respond(
                exchange,
                HTTP_OK,
                if (resolved is CallbackResult.Code) DONE_BODY else FAILED_BODY,
            )
        } catch (e: IOException) {
            // A half-closed socket on the browser side surfaces as an
            // IOException inside the handler. We log the exception type
            // without rethrowing and complete the deferred with an error
            // so the await doesn't hang.
            logger.warn(
                "auth_loopback_handler_io_error",
                "reason" to e.javaClass.simpleName,
            )
            // This only takes effect if no result was stored earlier.
            result.complete(CallbackResult.ProviderError("io_error", null))
        } finally {
            // The exchange is closed on every path, including 404 and failed writes.
            exchange.close()
        }
    }

    /**
     * Returns null on timeout. The deferred stays pending, so a later call can still receive a
     * redirect that arrives afterwards.
     */
    override suspend fun awaitRedirect(timeoutMillis: Long): CallbackResult? =
        withTimeoutOrNull(timeoutMillis) { result.await() }

    override fun close() {
        // A zero delay means in-flight exchanges are not waited for.
        server.stop(0)
    }

    private fun respond(
        exchange: HttpExchange,
        status: Int,
        body: String,
    ) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text still
        // matches the declared length.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Production factory. Each [bind] call creates a fresh server
     * bound to a fresh ephemeral loopback port, so no state is
     * carried across auth attempts.
     */
    class Factory(
        private val logger: Logger,
    ) : LoopbackRedirectListenerFactory {
        override fun bind(callbackPath: String): LoopbackRedirectListener {
            val addr = InetAddress.getByName(LOOPBACK_IPV4)
            // Bind on port 0 so the OS picks an ephemeral one; we read
            // it back via `server.address.port` to build the redirect URI.
            val server =
                try {
                    HttpServer.create(InetSocketAddress(addr, 0), BACKLOG)
                } catch (e: IOException) {
                    // Any bind failure surfaces as PORT_UNAVAILABLE with the IOException kept as
                    // its cause.
                    throw AuthException(AuthErrorCode.PORT_UNAVAILABLE, "loopback bind failed", e)
                }
            val port = server.address.port
            val redirectUri = "http://$LOOPBACK_IPV4:$port$callbackPath"
            val listener =
                HttpLoopbackRedirectListener(
                    server = server,
                    callbackPath = callbackPath,
                    redirectUri = redirectUri,
                    logger = logger,
                )
            // The handler is registered after the listener exists, because it calls into it, and
            // before start, so no request arrives unhandled.
            server.createContext("/") { exchange -> listener.handle(exchange) }
            // With no executor, exchanges run on the server's own dispatch thread, so `handle`
            // never runs concurrently with itself.
            server.executor = null
            server.start()
            return listener
        }
    }

    private companion object {
        const val LOOPBACK_IPV4 = "127.0.0.1"

        /** 0 lets the system choose the default backlog. */
        const val BACKLOG = 0

        const val HTTP_OK = 200
        const val HTTP_NOT_FOUND = 404

        private const val PAGE_HEAD =
            "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<title>Elephas</title><style>" +
                "body{font-family:-apple-system,'Segoe UI',system-ui,sans-serif;margin:0;" +
                "display:flex;min-height:100vh;align-items:center;justify-content:center;" +
                "text-align:center;color:#1c1c1e;background:#f5f5f7}" +
                "h1{font-size:1.5rem;margin:0 0 .5rem}p{margin:0;color:#6e6e73}" +
                "@media(prefers-color-scheme:dark){body{color:#f5f5f7;background:#1c1c1e}" +
                "p{color:#a1a1a6}}</style></head><body><main>"

        private const val PAGE_TAIL = "</main></body></html>"

        const val DONE_BODY =
            PAGE_HEAD +
                "<h1>You're signed in.</h1>" +
                "<p>Return to Dordatro.</p>" +
                PAGE_TAIL

        const val FAILED_BODY =
            PAGE_HEAD +
                "<h1>Sign-in didn't finish.</h1>" +
                "<p>Return to Dordatro and try again.</p>" +
                PAGE_TAIL

        const val NOT_FOUND_BODY =
            "<html><body>Not found.</body></html>"

        /**
         * Tiny stdlib query-string parser for the `key=value&...`
         * grammar. Pairs without a key are skipped.
         */
        fun parseQuery(rawQuery: String?): Map<String, String> {
            val query = rawQuery ?: return emptyMap()
            if (query.isEmpty()) return emptyMap()
            return query
                .split("&")
                .mapNotNull { pair ->
                    val eq = pair.indexOf('=')
                    // A -1 drops a bare `flag` with no `=`. A 0 drops `=value`, which has an empty
                    // key.
                    if (eq <= 0) {
                        null
                    } else {
                        // Only the first `=` splits, so "a=b=c" yields "b=c". For a repeated key,
                        // `toMap` keeps the last value.
                        decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
                    }
                }.toMap()
        }

        fun decode(value: String): String =
            // URLDecoder treats '+' as space, which is the right
            // semantic for `application/x-www-form-urlencoded`.
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
    }
}
