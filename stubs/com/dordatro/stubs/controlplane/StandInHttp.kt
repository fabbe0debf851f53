// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): the HTTP plumbing it serves its
// routes with: a small router over com.sun.net.httpserver, request parsing, JSON replies and the
// error envelope `{code, message, retryable}` the program's clients read.
package com.dordatro.stubs.controlplane

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal val WIRE_JSON = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/** One request as a route sees it. */
internal class StandInRequest(
    private val exchange: HttpExchange,
    /** Values of the `{name}` segments of the matched route. */
    val pathParameters: Map<String, String>,
) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)

    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun text(): String = body.decodeToString()

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun bearer(): String? = header("Authorization")
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring("Bearer ".length)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    fun form(): Map<String, String> = parseForm(text())

    fun <T> json(serializer: KSerializer<T>): T = try {
        WIRE_JSON.decodeFromString(serializer, text())
    } catch (failure: Exception) {
        throw Refusal(400, "REQUEST_INVALID", "body does not match the expected shape")
    }

    fun jsonObject(): JsonObject = try {
        WIRE_JSON.parseToJsonElement(text()) as JsonObject
    } catch (failure: Exception) {
        throw Refusal(400, "REQUEST_INVALID", "body is not a JSON object")
    }

    fun path(name: String): String = pathParameters.getValue(name)
}

/** What a route answers. */
internal sealed interface Reply {
    class Json(val status: Int, val body: String) : Reply
    class Bytes(val status: Int, val body: ByteArray, val contentType: String) : Reply
    class Redirect(val location: String) : Reply
    class Html(val status: Int, val body: String) : Reply

    /** A streamed answer: the route writes the body itself. */
    class Stream(val write: (HttpExchange) -> Unit) : Reply
}

internal fun <T> ok(serializer: KSerializer<T>, value: T, status: Int = 200): Reply =
    Reply.Json(status, WIRE_JSON.encodeToString(serializer, value))

internal fun ok(value: JsonElement, status: Int = 200): Reply = Reply.Json(status, value.toString())

/** A refusal the route throws; the router answers it as the error envelope. */
internal class Refusal(
    val status: Int,
    val code: String,
    message: String,
    val retryable: Boolean = false,
    val detail: JsonObject? = null,
    /** Extra top-level fields of the envelope (e.g. a push's accepted entries). */
    val extra: JsonObject? = null,
) : Exception(message)

internal class Router {
    private class Route(val method: String, val pattern: Regex, val names: List<String>, val handler: (StandInRequest) -> Reply)

    private val routes = mutableListOf<Route>()

    /** Registers [template] (path segments `{name}` match one segment) for [method]. */
    fun route(method: String, template: String, handler: (StandInRequest) -> Reply) {
        val names = mutableListOf<String>()
        val pattern = template.split('/').joinToString("/") { segment ->
            if (segment.startsWith("{") && segment.endsWith("}")) {
                names += segment.substring(1, segment.length - 1)
                "([^/]+)"
            } else {
                Regex.escape(segment)
            }
        }
        routes += Route(method, Regex(pattern), names, handler)
    }

    fun handle(exchange: HttpExchange, log: (String) -> Unit) {
        try {
            val path = exchange.requestURI.rawPath
            val method = exchange.requestMethod.uppercase()
            // A literal segment wins over a `{name}` one: fewer parameters first.
            val matching = routes.mapNotNull { route -> route.pattern.matchEntire(path)?.let { route to it } }.sortedBy { it.first.names.size }
            val (route, match) = matching.firstOrNull { it.first.method == method }
                ?: run {
                    val status = if (matching.isEmpty()) 404 else 405
                    log("$method $path -> $status")
                    return send(exchange, errorReply(Refusal(status, if (status == 404) "NOT_FOUND" else "REQUEST_INVALID", "no such route")))
                }
            val parameters = route.names.zip(match.groupValues.drop(1).map { decode(it) }).toMap()
            val reply = try {
                route.handler(StandInRequest(exchange, parameters))
            } catch (refusal: Refusal) {
                errorReply(refusal)
            }
            log("$method $path -> ${statusOf(reply)}")
            send(exchange, reply)
        } catch (failure: Exception) {
            log("${exchange.requestMethod} ${exchange.requestURI.rawPath} -> 500 ${failure::class.simpleName}: ${failure.message}")
            runCatching { send(exchange, errorReply(Refusal(500, "SERVER_UNAVAILABLE", "stand-in failure", retryable = true))) }
        } finally {
            exchange.close()
        }
    }

    private fun statusOf(reply: Reply): Any = when (reply) {
        is Reply.Json -> reply.status
        is Reply.Bytes -> reply.status
        is Reply.Redirect -> 302
        is Reply.Html -> reply.status
        is Reply.Stream -> "stream"
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        when (reply) {
            is Reply.Json -> write(exchange, reply.status, reply.body.encodeToByteArray(), "application/json")
            is Reply.Bytes -> write(exchange, reply.status, reply.body, reply.contentType)
            is Reply.Html -> write(exchange, reply.status, reply.body.encodeToByteArray(), "text/html; charset=utf-8")
            is Reply.Redirect -> {
                exchange.responseHeaders.add("Location", reply.location)
                exchange.sendResponseHeaders(302, -1)
            }
            is Reply.Stream -> reply.write(exchange)
        }
    }

    private fun write(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun errorReply(refusal: Refusal): Reply = Reply.Json(
        refusal.status,
        buildJsonObject {
            put("code", refusal.code)
            put("message", refusal.message ?: refusal.code)
            put("retryable", refusal.retryable)
            refusal.detail?.let { put("detail", it) }
            refusal.extra?.forEach { (key, value) -> put(key, value) }
        }.toString(),
    )
}

internal fun parseForm(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    return raw.split('&').mapNotNull { pair ->
        val eq = pair.indexOf('=')
        if (eq <= 0) null else decode(pair.substring(0, eq)) to decode(pair.substring(eq + 1))
    }.toMap()
}

private fun decode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8)
