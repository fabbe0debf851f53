// Stand-in for the language models the program talks to, which can't be had here: an OpenAI-compatible
// chat-completions server on 127.0.0.1 (com.sun.net.httpserver). It serves the own-key route
// (POST /v1/chat/completions, GET /v1/models) and the gateway's POST /v1/ai/chat/completions, and
// streams SSE chunks computed from each request: it quotes the evidence it was given (the passage of
// the system and tool messages that shares the most words with the question, with its [S<n>] label),
// calls one of the tools the request offers (arguments filled from the tool's JSON schema and the
// question) and, once a tool result has come back, finishes with an answer that quotes that result.
// No answer is stored in it. Start it with a port (0 or none picks a free one):
//   mvn -B -q compile exec:java -Dmain.class=com.dordatro.stubs.llm.LlmStandInKt -Dexec.args=8089
package com.dordatro.stubs.llm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The stand-in server. [apiKey], when set, is the only bearer the own-key route accepts; any
 * non-blank bearer passes otherwise. [models] are the ids `/v1/models` lists.
 */
class LlmStandIn(
    port: Int = 0,
    private val apiKey: String? = null,
    private val models: List<String> = listOf(DEFAULT_MODEL),
) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every chat request body received, oldest first, for a caller that wants to look. */
    val requests: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "llm-stand-in").apply { isDaemon = true } }
        server.createContext("/v1/models") { exchange -> handle(exchange) { models(exchange) } }
        server.createContext("/v1/chat/completions") { exchange -> handle(exchange) { chat(exchange, checkKey = true) } }
        server.createContext("/v1/ai/chat/completions") { exchange -> handle(exchange) { chat(exchange, checkKey = false) } }
        server.start()
    }

    val port: Int get() = server.address.port

    /** The own-key base URL, as a provider's `baseUrl` is written (chat/completions and models hang below it). */
    val baseUrl: String get() = "http://127.0.0.1:$port/v1"

    /** The gateway's server URL: the program appends `/v1/ai/chat/completions`. */
    val serverUrl: String get() = "http://127.0.0.1:$port"

    override fun close() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange, block: () -> Unit) {
        try {
            block()
        } catch (failure: Exception) {
            runCatching { respond(exchange, 500, error("server_error", failure.message ?: "failure")) }
        } finally {
            exchange.close()
        }
    }

    private fun models(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") return respond(exchange, 405, error("method_not_allowed", "GET only"))
        if (!authorized(exchange, checkKey = true)) return respond(exchange, 401, error("invalid_api_key", "bad key"))
        val body = buildJsonObject {
            put("object", "list")
            put("data", buildJsonArray {
                models.forEach { id ->
                    add(buildJsonObject {
                        put("id", id)
                        put("object", "model")
                        put("owned_by", "stand-in")
                        put("name", id)
                    })
                }
            })
        }
        respond(exchange, 200, body.toString())
    }

    private fun chat(exchange: HttpExchange, checkKey: Boolean) {
        if (exchange.requestMethod != "POST") return respond(exchange, 405, error("method_not_allowed", "POST only"))
        if (!authorized(exchange, checkKey)) return respond(exchange, 401, error("invalid_api_key", "bad key"))
        val request = try {
            JSON.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        } catch (failure: Exception) {
            return respond(exchange, 400, error("invalid_request", "body is not a JSON object"))
        }
        val messages = (request["messages"] as? JsonArray)?.mapNotNull { it as? JsonObject }
        if (messages.isNullOrEmpty()) return respond(exchange, 400, error("invalid_request", "messages are required"))
        requests += request
        val reply = Turn(messages, (request["tools"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty(), request["tool_choice"]).reply()
        val model = (request["model"] as? JsonPrimitive)?.contentOrNull ?: models.first()
        val promptTokens = (request.toString().length / 4).toLong()
        val stream = (request["stream"] as? JsonPrimitive)?.booleanOrNull == true
        if (stream) {
            val usage = (request["stream_options"] as? JsonObject)?.get("include_usage")?.jsonPrimitive?.booleanOrNull == true
            streamReply(exchange, reply, model, promptTokens.takeIf { usage })
        } else {
            respond(exchange, 200, completion(reply, model, promptTokens).toString())
        }
    }

    private fun authorized(exchange: HttpExchange, checkKey: Boolean): Boolean {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        if (bearer.isBlank()) return false
        return !checkKey || apiKey == null || bearer == apiKey
    }

    /** The stand-in's reply to one turn: text, or one tool call. */
    private class Reply(val text: String, val call: Call?)

    private class Call(val id: String, val name: String, val arguments: String)

    /** Works out a reply from the request's messages and tools. */
    private class Turn(
        private val messages: List<JsonObject>,
        private val tools: List<JsonObject>,
        private val toolChoice: JsonElement?,
    ) {
        private val lastUserIndex = messages.indexOfLast { role(it) == "user" }
        private val question = messages.getOrNull(lastUserIndex)?.let(::text).orEmpty()

        // Tool results that came back after the question.
        private val results = messages.drop(lastUserIndex + 1).filter { role(it) == "tool" }.map(::text)

        fun reply(): Reply {
            val offered = tools.mapNotNull { tool -> (tool["function"] as? JsonObject)?.let { it["name"]?.jsonPrimitive?.content to it } }
                .filter { it.first != null }
                .map { it.first!! to it.second }
            if (results.isEmpty()) {
                val forced = (toolChoice as? JsonObject)?.get("function")?.jsonObject?.get("name")?.jsonPrimitive?.content
                val none = (toolChoice as? JsonPrimitive)?.contentOrNull == "none"
                val pick = offered.firstOrNull { it.first == forced }
                    ?: offered.firstOrNull { !isFinish(it.first) && it.first.contains("search", ignoreCase = true) }
                    ?: offered.firstOrNull { !isFinish(it.first) }
                    ?: offered.firstOrNull()
                if (pick != null && !none) return Reply("", call(pick.first, pick.second, question))
                return Reply(answer(evidence()), null)
            }
            // A tool answered: finish, through a finish tool when one is offered, else in plain text.
            val quoted = answer(results + evidence())
            val finish = offered.firstOrNull { isFinish(it.first) }
            return if (finish != null) Reply("", call(finish.first, finish.second, quoted)) else Reply(quoted, null)
        }

        /** The passages the request carries as evidence: labeled or tagged blocks of its system and tool messages. */
        private fun evidence(): List<String> = messages.filter { role(it) == "system" || role(it) == "tool" }
            .flatMap { message -> text(message).split(Regex("\n\\s*\n|\n(?=\\[S\\d+])")) }
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        /** Quotes the passage that shares the most words with the question, keeping its [S<n>] label. */
        private fun answer(passages: List<String>): String {
            val asked = words(question)
            val best = passages.maxByOrNull { passage -> words(passage).count { it in asked } }
            if (best == null || question.isBlank()) return "I have no sources to answer \"${question.trim()}\" from."
            val label = Regex("\\[S\\d+]").find(best)?.value
            val quote = best.replace(Regex("\\s+"), " ").removePrefix(label.orEmpty()).trim().take(QUOTE_CHARS)
            return buildString {
                append("On \"").append(question.trim().take(QUOTE_CHARS)).append("\", the source says: \"").append(quote).append('"')
                if (label != null) append(' ').append(label)
                append('.')
            }
        }

        private fun call(name: String, function: JsonObject, text: String): Call {
            val schema = function["parameters"] as? JsonObject ?: JsonObject(emptyMap())
            val arguments = fill(schema, text, name) as? JsonObject ?: JsonObject(emptyMap())
            return Call("call_" + UUID.randomUUID().toString().replace("-", "").take(24), name, arguments.toString())
        }

        /** A value for [schema]: required properties only, strings from the text, the first enum value. */
        private fun fill(schema: JsonObject, text: String, key: String): JsonElement {
            (schema["enum"] as? JsonArray)?.firstOrNull()?.let { return it }
            schema["const"]?.let { return it }
            val type = when (val raw = schema["type"]) {
                is JsonPrimitive -> raw.content
                is JsonArray -> raw.map { it.jsonPrimitive.content }.firstOrNull { it != "null" }
                else -> if (schema["properties"] != null) "object" else "string"
            }
            return when (type) {
                "object" -> {
                    val properties = schema["properties"] as? JsonObject ?: JsonObject(emptyMap())
                    val required = (schema["required"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: properties.keys.toList()
                    JsonObject(required.mapNotNull { name -> (properties[name] as? JsonObject)?.let { name to fill(it, text, name) } }.toMap())
                }
                "array" -> {
                    val items = schema["items"] as? JsonObject
                    val minItems = (schema["minItems"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                    JsonArray(if (items == null || minItems == 0 && !key.looksTextual()) emptyList() else List(maxOf(1, minItems)) { fill(items, text, key) })
                }
                "integer", "number" -> JsonPrimitive((schema["minimum"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong() ?: 1L)
                "boolean" -> JsonPrimitive(false)
                "null" -> JsonNull
                else -> JsonPrimitive(stringFor(text))
            }
        }

        /** A quoted value in the text is what it asks for; otherwise the text itself. */
        private fun stringFor(text: String): String =
            Regex("\"([^\"]{1,200})\"").find(question)?.groupValues?.get(1)?.takeIf { text == question } ?: text.trim()

        private fun String.looksTextual(): Boolean = listOf("quer", "question", "text", "term", "answer").any { contains(it, ignoreCase = true) }

        private fun isFinish(name: String): Boolean = name.contains("finish", ignoreCase = true)

        private fun words(text: String): Set<String> =
            Regex("[\\p{L}\\p{N}]{3,}").findAll(text.lowercase()).map { it.value }.toSet()

        private fun role(message: JsonObject): String? = (message["role"] as? JsonPrimitive)?.contentOrNull

        /** A message's text: a plain string, or its text parts joined. */
        private fun text(message: JsonObject): String = when (val content = message["content"]) {
            is JsonPrimitive -> content.contentOrNull.orEmpty()
            is JsonArray -> content.mapNotNull { (it as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull }.joinToString("")
            else -> ""
        }
    }

    private fun streamReply(exchange: HttpExchange, reply: Reply, model: String, promptTokens: Long?) {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val id = "chatcmpl-" + UUID.randomUUID().toString().take(8)
        val out = exchange.responseBody
        fun event(delta: JsonObject, finish: String? = null, usage: JsonObject? = null) {
            val chunk = buildJsonObject {
                put("id", id)
                put("object", "chat.completion.chunk")
                put("model", model)
                put("choices", if (usage != null) JsonArray(emptyList()) else buildJsonArray {
                    add(buildJsonObject {
                        put("index", 0)
                        put("delta", delta)
                        put("finish_reason", finish?.let(::JsonPrimitive) ?: JsonNull)
                    })
                })
                if (usage != null) put("usage", usage)
            }
            out.write("data: $chunk\n\n".encodeToByteArray())
            out.flush()
        }
        event(buildJsonObject { put("role", "assistant") })
        pieces(reply.text).forEach { piece -> event(buildJsonObject { put("content", piece) }) }
        reply.call?.let { call ->
            event(toolDelta(call, 0, name = true, arguments = ""))
            pieces(call.arguments).forEach { piece -> event(toolDelta(call, 0, name = false, arguments = piece)) }
        }
        event(JsonObject(emptyMap()), finish = if (reply.call != null) "tool_calls" else "stop")
        promptTokens?.let { event(JsonObject(emptyMap()), usage = usage(it, reply)) }
        out.write("data: [DONE]\n\n".encodeToByteArray())
        out.flush()
    }

    private fun toolDelta(call: Call, index: Int, name: Boolean, arguments: String) = buildJsonObject {
        put("tool_calls", buildJsonArray {
            add(buildJsonObject {
                put("index", index)
                if (name) {
                    put("id", call.id)
                    put("type", "function")
                }
                put("function", buildJsonObject {
                    if (name) put("name", call.name)
                    put("arguments", arguments)
                })
            })
        })
    }

    private fun completion(reply: Reply, model: String, promptTokens: Long) = buildJsonObject {
        put("id", "chatcmpl-" + UUID.randomUUID().toString().take(8))
        put("object", "chat.completion")
        put("model", model)
        put("choices", buildJsonArray {
            add(buildJsonObject {
                put("index", 0)
                put("message", buildJsonObject {
                    put("role", "assistant")
                    put("content", reply.text.takeIf { reply.call == null }?.let(::JsonPrimitive) ?: JsonNull)
                    reply.call?.let { call ->
                        put("tool_calls", buildJsonArray {
                            add(buildJsonObject {
                                put("id", call.id)
                                put("type", "function")
                                put("function", buildJsonObject {
                                    put("name", call.name)
                                    put("arguments", call.arguments)
                                })
                            })
                        })
                    }
                })
                put("finish_reason", if (reply.call != null) "tool_calls" else "stop")
            })
        })
        put("usage", usage(promptTokens, reply))
    }

    private fun usage(promptTokens: Long, reply: Reply) = buildJsonObject {
        val completionTokens = ((reply.text.length + (reply.call?.arguments?.length ?: 0)) / 4 + 1).toLong()
        put("prompt_tokens", promptTokens)
        put("completion_tokens", completionTokens)
        put("total_tokens", promptTokens + completionTokens)
    }

    /** Splits text into streaming pieces of a few words each. */
    private fun pieces(text: String): List<String> =
        if (text.isEmpty()) emptyList() else Regex("\\S+\\s*|\\s+").findAll(text).map { it.value }.chunked(3) { it.joinToString("") }.toList()

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(code: String, message: String) =
        buildJsonObject { put("error", buildJsonObject { put("code", code); put("message", message) }) }.toString()

    companion object {
        const val DEFAULT_MODEL = "stand-in-chat"
        private const val QUOTE_CHARS = 400
        private val JSON = Json { ignoreUnknownKeys = true }

    }
}

/** Starts the stand-in: `[port] [api key]`; the port defaults to a free one. */
fun main(args: Array<String>) {
    val standIn = LlmStandIn(port = args.getOrNull(0)?.toIntOrNull() ?: 0, apiKey = args.getOrNull(1))
    println("LLM stand-in listening on http://127.0.0.1:${standIn.port} (own key: ${standIn.baseUrl}, gateway: ${standIn.serverUrl}/v1/ai/chat/completions)")
    Thread.currentThread().join()
}
