// Stand-in for the language models the program talks to, which can't be had here: an OpenAI-compatible
// chat-completions server on 127.0.0.1 (com.sun.net.httpserver). It serves the own-key route
// (POST /v1/chat/completions, GET /v1/models) and the gateway's POST /v1/ai/chat/completions, and
// streams SSE chunks computed from each request. Without tools it answers in text, quoting the
// evidence it was given (the labelled passage of the system or tool messages that shares the most
// words with the question, with its [S<n>] label). With tools it works like an agent: it calls the
// tool whose description asks to be called first, then a search or read tool (handles taken from
// earlier results), and once a tool result holds labelled evidence it finishes through the finish
// tool (or in text) with an answer that quotes that evidence. A forced tool_choice is always
// obeyed; arguments are filled from the tool's JSON schema (echoed ids, one row per listed id,
// supporting labels chosen by shared words).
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
    /** Milliseconds to wait between streamed chunks, for a caller that wants to stop a reply midway. */
    private val chunkDelayMillis: Long = 0,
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

    /**
     * Model entries lack the created timestamp that real model objects carry, and add a name field
     * equal to the id.
     */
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
        // There is always exactly one choice, and parameters such as n, max_tokens and temperature
        // are never read, unlike the real API, which honours them; the reply comes from word
        // overlap with the given evidence, so the same request gives the same content.
        val reply = Turn(messages, (request["tools"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty(), request["tool_choice"]).reply()
        val model = (request["model"] as? JsonPrimitive)?.contentOrNull ?: models.first()
        // Any model id is accepted and echoed back, even one not in models, unlike the real API,
        // which rejects an unknown model; without a model field the first listed id is reported.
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
        // With no apiKey set, any non-blank bearer is accepted here, unlike the real service,
        // which rejects a key it does not know.
        return !checkKey || apiKey == null || bearer == apiKey
    }

    /** The stand-in's reply to one turn: text, or one tool call. */
    private class Reply(val text: String, val call: Call?)

    private class Call(val id: String, val name: String, val arguments: String)

    /** A piece of evidence: its text and, when the request gave one, its label (S1, S2, ...). */
    private class Passage(val label: String?, val text: String)

    /** Works out a reply from the request's messages and tools. */
    private class Turn(
        private val messages: List<JsonObject>,
        private val tools: List<JsonObject>,
        private val toolChoice: JsonElement?,
    ) {
        // The question is the first user message after the last plain assistant answer; the user
        // messages after it are the caller's protocol notes.
        private val questionIndex = messages.indexOfLast { role(it) == "assistant" && it["tool_calls"].isNullOrEmpty() && text(it).isNotBlank() }
            .let { after -> messages.withIndex().firstOrNull { it.index > after && role(it.value) == "user" }?.index ?: -1 }
        private val question = messages.getOrNull(questionIndex)?.let(::text).orEmpty()
        private val since = messages.drop(questionIndex + 1)

        // Tools already called for this question, and the results that came back.
        private val called = since.filter { role(it) == "assistant" }.flatMap { message ->
            (message["tool_calls"] as? JsonArray).orEmpty().mapNotNull { call ->
                ((call as? JsonObject)?.get("function") as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull
            }
        }.toSet()
        private val results: List<JsonElement> = since.filter { role(it) == "tool" }.map { message ->
            val body = text(message)
            runCatching { JSON.parseToJsonElement(body) }.getOrNull()?.takeIf { it is JsonObject || it is JsonArray } ?: JsonPrimitive(body)
        }

        // The latest message the caller wrote (a tool result or a note): values asked to be echoed come from it.
        private val latest: JsonElement? = messages.lastOrNull { role(it) == "user" || role(it) == "tool" }
            ?.let { runCatching { JSON.parseToJsonElement(text(it)) }.getOrNull() }

        private val offered: List<Pair<String, JsonObject>> = tools.mapNotNull { tool ->
            val function = tool["function"] as? JsonObject ?: return@mapNotNull null
            function["name"]?.jsonPrimitive?.contentOrNull?.let { it to function }
        }

        /** Evidence: labeled passages of the tool results, else of the system messages (a grounded prompt). */
        private val evidence: List<Passage> = results.flatMap(::passages).ifEmpty {
            messages.filter { role(it) == "system" }.flatMap { passages(JsonPrimitive(text(it))) }.filter { it.label != null }
        }

        fun reply(): Reply {
            val forced = (toolChoice as? JsonObject)?.get("function")?.jsonObject?.get("name")?.jsonPrimitive?.content
            offered.firstOrNull { it.first == forced }?.let { return Reply("", call(it.first, it.second)) }
            if ((toolChoice as? JsonPrimitive)?.contentOrNull == "none" || offered.isEmpty()) return Reply(plainAnswer(), null)
            // A reply carries at most one tool call, while the real API may return several
            // parallel calls in one message.
            nextTool()?.let { return Reply("", call(it.first, it.second)) }
            val finish = offered.firstOrNull { isFinish(it.first) }
            if (finish != null) return Reply("", call(finish.first, finish.second))
            // A required call with no better candidate goes to the first tool not called yet.
            if ((toolChoice as? JsonPrimitive)?.contentOrNull == "required") {
                val any = offered.firstOrNull { it.first !in called } ?: offered.first()
                return Reply("", call(any.first, any.second))
            }
            return Reply(plainAnswer(), null)
        }

        /**
         * The next tool to call while there is no evidence: one whose description asks to be called
         * first, then a search or read whose required handles are known. None once evidence is in.
         */
        private fun nextTool(): Pair<String, JsonObject>? {
            if (evidence.isNotEmpty()) return null
            val open = offered.filter { it.first !in called && !isFinish(it.first) }
            open.firstOrNull { description(it.second).contains("call it first", ignoreCase = true) }?.let { return it }
            return open.firstOrNull { (name, function) ->
                (name.contains("search", ignoreCase = true) || name.contains("read", ignoreCase = true)) && handlesKnown(function)
            }
        }

        /** Whether every required string parameter that takes a handle can be filled from earlier results. */
        private fun handlesKnown(function: JsonObject): Boolean {
            val schema = function["parameters"] as? JsonObject ?: return true
            val properties = schema["properties"] as? JsonObject ?: return true
            return required(schema).all { name ->
                val property = properties[name] as? JsonObject ?: return@all true
                !description(property).contains("handle", ignoreCase = true) || handle(name) != null
            }
        }

        /** A handle seen in earlier results, under [name] or `handle`. */
        private fun handle(name: String): String? =
            results.firstNotNullOfOrNull { valueOf(it, name) ?: valueOf(it, "handle") }

        /** The evidence that best answers the question: the passage sharing most words with it. */
        private fun best(): Passage? {
            val asked = words(question)
            // A passage that repeats the whole question is the question, not evidence.
            return evidence.filterNot { question.isNotBlank() && it.text.contains(question.trim()) }
                .filter { passage -> words(passage.text).any { it in asked } }
                .maxByOrNull { passage -> words(passage.text).count { it in asked } }
        }

        /**
         * The quoted part of a passage: its line or sentence that shares most words with the
         * question, whitespace folded, cut at a sentence end near [QUOTE_CHARS].
         */
        private fun quote(passage: Passage): String {
            val asked = words(question)
            val text = passage.text.replace(Regex("\\[S\\d+]"), "")
                .split(Regex("\n|(?<=[.!?])\\s+"))
                .map { it.replace(Regex("\\s+"), " ").trim() }
                .filter { it.isNotEmpty() }
                .maxByOrNull { part -> words(part).count { it in asked } }
                .orEmpty()
            if (text.length <= QUOTE_CHARS) return text
            val cut = text.take(QUOTE_CHARS)
            return cut.substring(0, (cut.lastIndexOf(". ") + 1).takeIf { it > 0 } ?: cut.length)
        }

        /** The answer as plain text, quoting the best passage with its label, else the last tool result. */
        private fun plainAnswer(): String {
            val passage = best() ?: results.lastOrNull()?.let { result ->
                return "The tool returned: " + (if (result is JsonPrimitive) result.content else result.toString()).take(QUOTE_CHARS)
            } ?: return "I have no sources to answer \"${question.trim().take(QUOTE_CHARS)}\" from."
            return "The sources say: \"" + quote(passage) + "\"" + (passage.label?.let { " [$it]" } ?: "") + "."
        }

        /** The answer an answer tool submits: the best passage, quoted as it stands. */
        private fun toolAnswer(): String = best()?.let(::quote) ?: "The available evidence does not answer \"${question.trim().take(QUOTE_CHARS)}\"."

        private fun call(name: String, function: JsonObject): Call {
            val schema = function["parameters"] as? JsonObject ?: JsonObject(emptyMap())
            val arguments = fill(schema, "", null) as? JsonObject ?: JsonObject(emptyMap())
            return Call("call_" + UUID.randomUUID().toString().replace("-", "").take(24), name, arguments.toString())
        }

        /**
         * A value for [schema] under property [key]: required properties only; an enum's first value
         * (a status that admits missing evidence when there is none); strings echoed from the
         * latest message, handles from earlier results, else the answer. [row] is the text of the
         * row being filled, when the row is keyed by an id the latest message describes.
         */
        private fun fill(schema: JsonObject, key: String, row: String?): JsonElement {
            (schema["enum"] as? JsonArray)?.let { values ->
                if (key == "status" && best() == null) values.firstOrNull { it.jsonPrimitive.content.contains("INSUFFICIENT") }?.let { return it }
                return values.first()
            }
            schema["const"]?.let { return it }
            val type = when (val raw = schema["type"]) {
                is JsonPrimitive -> raw.content
                is JsonArray -> raw.map { it.jsonPrimitive.content }.firstOrNull { it != "null" }
                else -> if (schema["properties"] != null) "object" else "string"
            }
            return when (type) {
                "object" -> {
                    val properties = schema["properties"] as? JsonObject ?: JsonObject(emptyMap())
                    JsonObject(required(schema).mapNotNull { name -> (properties[name] as? JsonObject)?.let { name to fill(it, name, row) } }.toMap())
                }
                "array" -> {
                    val items = schema["items"] as? JsonObject ?: return JsonArray(emptyList())
                    val minItems = (schema["minItems"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                    val rowKey = rowKey(items)
                    when {
                        // A list of allowed values: those whose evidence backs the row, else all.
                        items["enum"] is JsonArray -> supports(items["enum"] as JsonArray, row)
                        // Rows keyed by an allowed value: one row per value.
                        rowKey != null -> JsonArray(rowKey.second.map { value ->
                            val text = rowText(value.jsonPrimitive.content)
                            JsonObject(fill(items, key, text).jsonObject + (rowKey.first to value))
                        })
                        minItems == 0 && !key.looksTextual() -> JsonArray(emptyList())
                        else -> JsonArray(List(maxOf(1, minItems)) { fill(items, key, row) })
                    }
                }
                "integer", "number" -> JsonPrimitive((schema["minimum"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong() ?: 1L)
                "boolean" -> JsonPrimitive(false)
                "null" -> JsonNull
                else -> latest?.let { valueOf(it, key) }?.let(::JsonPrimitive)
                    ?: handle(key).takeIf { description(schema).contains("handle", ignoreCase = true) }?.let(::JsonPrimitive)
                    // A quoted value in the question is what a non-text field asks for.
                    ?: Regex("\"([^\"]{1,200})\"").find(question)?.groupValues?.get(1)?.takeIf { !key.looksTextual() }?.let(::JsonPrimitive)
                    // A search's query is the question; any other text is the answer.
                    ?: JsonPrimitive(if (listOf("quer", "question", "term").any { key.contains(it, ignoreCase = true) }) question.trim() else toolAnswer())
            }
        }

        /** Of [values] (evidence labels), those whose passage shares words with [row]; all when none is known. */
        private fun supports(values: JsonArray, row: String?): JsonArray {
            val labeled = evidence.filter { passage -> values.any { it.jsonPrimitive.content == passage.label } }
            if (row == null || labeled.isEmpty()) return values
            val said = words(row)
            return JsonArray(labeled.filter { passage -> words(passage.text).any { it in said } }.mapNotNull { it.label }.distinct().map(::JsonPrimitive))
        }

        /** The text the latest message gives for the item with id [id], if any. */
        private fun rowText(id: String): String? {
            fun find(element: JsonElement): String? = when (element) {
                is JsonObject -> if ((element["id"] as? JsonPrimitive)?.contentOrNull == id) (element["text"] as? JsonPrimitive)?.contentOrNull
                else element.values.firstNotNullOfOrNull(::find)
                is JsonArray -> element.firstNotNullOfOrNull(::find)
                else -> null
            }
            return latest?.let(::find)
        }

        /** The first required property of a row schema that takes one of a list of values. */
        private fun rowKey(items: JsonObject): Pair<String, JsonArray>? {
            val properties = items["properties"] as? JsonObject ?: return null
            return required(items).firstNotNullOfOrNull { name ->
                ((properties[name] as? JsonObject)?.get("enum") as? JsonArray)?.let { name to it }
            }
        }

        private fun required(schema: JsonObject): List<String> =
            (schema["required"] as? JsonArray)?.map { it.jsonPrimitive.content }
                ?: (schema["properties"] as? JsonObject)?.keys?.toList().orEmpty()

        /** The first string value under [key] anywhere in [element]. */
        private fun valueOf(element: JsonElement, key: String): String? = when (element) {
            is JsonObject -> (element[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: element.values.firstNotNullOfOrNull { valueOf(it, key) }
            is JsonArray -> element.firstNotNullOfOrNull { valueOf(it, key) }
            else -> null
        }

        /**
         * A result's evidence: in a JSON body, the objects that carry a label (S1, ...) and text;
         * in plain text, the blocks that start with a [S<n>] label.
         */
        private fun passages(result: JsonElement): List<Passage> = when (result) {
            is JsonObject -> {
                val label = (result["label"] as? JsonPrimitive)?.contentOrNull?.takeIf { LABEL.matches(it) }
                val text = texts(result).joinToString(" ")
                if (label != null && !text.isNullOrBlank()) listOf(Passage(label, text)) else result.values.flatMap(::passages)
            }
            is JsonArray -> result.flatMap(::passages)
            // A labelled passage runs from its [S<n>] line to the next label or closing tag.
            is JsonPrimitive -> if (!result.isString) emptyList() else {
                val labels = Regex("(?m)^\\[(S\\d+)]").findAll(result.content).toList()
                labels.mapIndexed { index, label ->
                    val end = labels.getOrNull(index + 1)?.range?.first ?: result.content.length
                    val body = result.content.substring(label.range.last + 1, end).substringBefore("\n</").trim()
                    Passage(label.groupValues[1], body)
                }
            }
        }

        /** The strings under `text` keys in [element], in order (a passage's text may come in spans). */
        private fun texts(element: JsonElement): List<String> = when (element) {
            is JsonObject -> element.entries.flatMap { (key, value) ->
                if (key == "text" && value is JsonPrimitive && value.isString) listOf(value.content) else texts(value)
            }
            is JsonArray -> element.flatMap(::texts)
            else -> emptyList()
        }

        private fun String.looksTextual(): Boolean = listOf("quer", "question", "text", "term", "answer").any { contains(it, ignoreCase = true) }

        private fun isFinish(name: String): Boolean = name.contains("finish", ignoreCase = true)

        private fun description(element: JsonObject): String = (element["description"] as? JsonPrimitive)?.contentOrNull.orEmpty()

        private fun words(text: String): Set<String> =
            Regex("[\\p{L}\\p{N}]{3,}").findAll(text.lowercase()).map { it.value }.toSet()

        private fun role(message: JsonObject): String? = (message["role"] as? JsonPrimitive)?.contentOrNull

        /** A message's text: a plain string, or its text parts joined. */
        private fun text(message: JsonObject): String = when (val content = message["content"]) {
            is JsonPrimitive -> content.contentOrNull.orEmpty()
            is JsonArray -> content.mapNotNull { (it as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull }.joinToString("")
            else -> ""
        }

        private fun JsonElement?.isNullOrEmpty(): Boolean = this == null || this is JsonNull || (this is JsonArray && isEmpty())
    }

    private fun streamReply(exchange: HttpExchange, reply: Reply, model: String, promptTokens: Long?) {
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val id = "chatcmpl-" + UUID.randomUUID().toString().take(8)
        val out = exchange.responseBody
        fun event(delta: JsonObject, finish: String? = null, usage: JsonObject? = null) {
            // Chunks carry no created timestamp, unlike the real chat.completion.chunk objects.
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
            if (chunkDelayMillis > 0) Thread.sleep(chunkDelayMillis)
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
        // The completion object has no created timestamp, which the real chat.completion object
        // includes.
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
        // completion_tokens is likewise estimated as characters divided by four plus one; a
        // 40-character reply counts 11, where the real API counts tokens.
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
        private val LABEL = Regex("S\\d+")

    }
}

/** Starts the stand-in: `[port] [api key]`; the port defaults to a free one. */
fun main(args: Array<String>) {
    val standIn = LlmStandIn(port = args.getOrNull(0)?.toIntOrNull() ?: 0, apiKey = args.getOrNull(1))
    println("LLM stand-in listening on http://127.0.0.1:${standIn.port} (own key: ${standIn.baseUrl}, gateway: ${standIn.serverUrl}/v1/ai/chat/completions)")
    Thread.currentThread().join()
}
