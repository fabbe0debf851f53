// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): help. POST /v1/help/search ranks
// the help topics the program ships (/help/en/*.json on the class path) by the words they share
// with the query and returns the best as chunks under the docs address. GET /v1/help/notes answers
// that no notes are published: notes must be signed with the product's pinned key, which no
// stand-in has.
package com.dordatro.stubs.controlplane

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

private const val DOCS_PREFIX = "https://vendor.example/docs"

@Serializable
private class HelpSearchRequestWire(val query: String, val limit: Int)

@Serializable
private class HelpChunkWire(val title: String, val url: String, val text: String, val score: Double)

@Serializable
private class HelpSearchWire(val status: String, val chunks: List<HelpChunkWire>)

private class HelpTopic(val id: String, val title: String, val body: String)

internal fun ControlPlaneStandIn.helpRoutes(router: Router) {
    val topics by lazy { loadHelpTopics("en") }
    router.route("POST", "/v1/help/search") { request ->
        synchronized(state) {
            if (tokens.verify(request.bearer(), AUDIENCE_USER) != null) requireUser(request) else requireDeviceCaller(request)
        }
        val body = request.json(HelpSearchRequestWire.serializer())
        val asked = words(body.query)
        val ranked = topics.map { topic ->
            val topicWords = words(topic.title + " " + topic.body)
            topic to if (asked.isEmpty()) 0.0 else asked.count { it in topicWords }.toDouble() / asked.size
        }.filter { it.second > 0.0 }.sortedByDescending { it.second }.take(body.limit.coerceIn(1, 20))
        ok(
            HelpSearchWire.serializer(),
            HelpSearchWire("ok", ranked.map { (topic, score) -> HelpChunkWire(topic.title, "$DOCS_PREFIX/${topic.id}", topic.body, score) }),
        )
    }
    router.route("GET", "/v1/help/notes") { _ -> throw Refusal(404, "NOT_FOUND", "no help notes are published") }
}

private fun loadHelpTopics(locale: String): List<HelpTopic> {
    fun read(path: String): JsonObject? = ControlPlaneStandIn::class.java.getResourceAsStream(path)?.use {
        WIRE_JSON.parseToJsonElement(it.readBytes().decodeToString()).jsonObject
    }
    val index = read("/help/$locale/index.json") ?: return emptyList()
    return index["topics"]?.jsonArray.orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.mapNotNull { id ->
        val topic = read("/help/$locale/$id.json") ?: return@mapNotNull null
        HelpTopic(id, (topic["title"] as? JsonPrimitive)?.contentOrNull.orEmpty(), (topic["body"] as? JsonPrimitive)?.contentOrNull.orEmpty())
    }
}

private fun words(text: String): Set<String> = Regex("[\\p{L}\\p{N}]{3,}").findAll(text.lowercase()).map { it.value }.toSet()
