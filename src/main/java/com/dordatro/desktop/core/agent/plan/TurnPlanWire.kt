/*
 * Turns a planner's tool-call arguments into a flat record of strings, ints and lists, checking
 * only their JSON shape and not their meaning. The companion's from reads top-level fields through
 * ToolArguments accessors. It decodes each element of the locations and unresolved arrays with two
 * private helpers, and lifts three fields out of the nested outputConstraints object.
 */
package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.tools.ToolArguments
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Raw wire form of a turn plan, decoded from the planner's [ToolArguments].
 */
data class TurnPlanWire(
    val schemaVersion: Int,
    val kind: String,
    val retrieval: String,
    val retrievalIntent: String?,
    val coverage: String,
    val standaloneQuestion: String,
    val searchQuery: String?,
    val priorTurnRefs: List<String>,
    val sourceRefs: List<String>,
    val locations: List<LocationWire>,
    val exactPhrase: String?,
    val searchTerms: List<String>,
    val requestedParts: List<String>,
    val unresolved: List<UnresolvedWire>,
    val answerLanguage: String,
    val format: String?,
    val length: String?,
    val priorAnswerItem: String?,
) {
    companion object {
        /**
         * Required keys go through requireString, and optional scalars stay null. Missing lists
         * become empty lists, so callers cannot tell an absent list from an empty one. A missing
         * schemaVersion becomes 0.
         */
        fun from(arguments: ToolArguments): TurnPlanWire {
            // When this is null, the safe calls below leave format, length and priorAnswerItem
            // null.
            val constraints = arguments.obj("outputConstraints")
            return TurnPlanWire(
                schemaVersion = arguments.int("schemaVersion") ?: 0,
                kind = arguments.requireString("kind"),
                retrieval = arguments.requireString("retrieval"),
                retrievalIntent = arguments.string("retrievalIntent"),
                coverage = arguments.requireString("coverage"),
                standaloneQuestion = arguments.requireString("standaloneQuestion"),
                searchQuery = arguments.string("searchQuery"),
                priorTurnRefs = arguments.strings("priorTurnRefs") ?: emptyList(),
                sourceRefs = arguments.strings("sourceRefs") ?: emptyList(),
                locations = (arguments.raw["locations"]?.jsonArray ?: emptyList())
                    .map { location(it.jsonObject) },
                exactPhrase = arguments.string("exactPhrase"),
                searchTerms = arguments.strings("searchTerms") ?: emptyList(),
                requestedParts = arguments.strings("requestedParts") ?: emptyList(),
                unresolved = (arguments.raw["unresolved"]?.jsonArray ?: emptyList())
                    .map { unresolved(it.jsonObject) },
                answerLanguage = arguments.requireString("answerLanguage"),
                format = constraints?.get("format")?.jsonPrimitive?.content,
                length = constraints?.get("length")?.jsonPrimitive?.content,
                priorAnswerItem = constraints?.get("priorAnswerItem")?.jsonPrimitive?.content,
            )
        }

        /**
         * sourceHandle and locator are read with getValue, so a missing key throws
         * NoSuchElementException. The from and to ints are optional, but jsonPrimitive.int throws
         * if either is present and not an integer.
         */
        private fun location(json: JsonObject): LocationWire {
            val locator = json.getValue("locator").jsonObject
            return LocationWire(
                sourceHandle = json.getValue("sourceHandle").jsonPrimitive.content,
                kind = locator.getValue("kind").jsonPrimitive.content,
                from = locator["from"]?.jsonPrimitive?.int,
                to = locator["to"]?.jsonPrimitive?.int,
                text = locator["text"]?.jsonPrimitive?.content,
            )
        }

        /**
         * material's content must be exactly "true" or "false", because toBooleanStrict is
         * case-sensitive and throws otherwise. A JSON boolean passes because its content is that
         * text. A missing candidateHandles yields an empty list.
         */
        private fun unresolved(json: JsonObject): UnresolvedWire = UnresolvedWire(
            phrase = json.getValue("phrase").jsonPrimitive.content,
            material = json.getValue("material").jsonPrimitive.content.toBooleanStrict(),
            reason = json.getValue("reason").jsonPrimitive.content,
            candidateHandles = (json["candidateHandles"]?.jsonArray ?: emptyList())
                .map { it.jsonPrimitive.content },
        )
    }
}
