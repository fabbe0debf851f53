package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.EngineRefusalDetail
import com.dordatro.desktop.core.logging.StepTimings
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Egress filtering of observations: the JSON payload is walked field by field, and each field
// is routed to the matching guard.
class AgentEgress {

    // Non-object payloads are protected as plain text; fields whose guard yields null are dropped.
    suspend fun protectObservation(content: String, path: String, timings: StepTimings? = null): String {
        // Malformed JSON and valid non-object roots such as arrays or numbers both fall back to
        // protecting the whole string.
        val root = runCatching { JSON.parseToJsonElement(content) }.getOrNull() as? JsonObject
            ?: return protect(content, path)
        // LinkedHashMap keeps the output fields in the same order as the input payload.
        val out = LinkedHashMap<String, JsonElement>()
        for ((key, value) in root) {
            val sent: JsonElement? = when (key) {
                "detail" -> refusalDetail(value, timings)
                "data" -> protectBlocks(value, "$path.data")
                "meta" -> protectMeta(value, "$path.meta")
                else -> guardStructural(value, key)
            }
            if (sent != null) {
                out[key] = sent
            }
        }
        return JsonObject(out).toString()
    }

    // Only refusal details built by the engine itself are forwarded; anything else is dropped.
    private fun refusalDetail(value: JsonElement, timings: StepTimings?): JsonElement? {
        // Non-string values, including JSON null, numbers and objects, yield null text and are
        // dropped.
        val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (text != null && EngineRefusalDetail.isEngineBuilt(text)) {
            return value
        }
        // Each dropped detail adds one to the counter.
        timings?.detail("egressRefusalDetailsDropped", 1L)
        return null
    }

    companion object {
        private val JSON = Json
    }
}
