package com.dordatro.desktop.core.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// This file shows part of the class AgentEgress. The part here walks a JSON tree recursively
// and protects its string values, while structural keys go through a separate guard.
// Members used here but declared in other parts of the class:
//   private val STRUCTURAL_KEYS: Set<String> (companion object)
//   suspend fun protect(text: String, path: String): String
//   private suspend fun guardStructural(value: JsonElement, path: String): JsonElement
class AgentEgress {

    /**
     * Walks the meta tree. Values under structural keys pass through a
     * schema-guard check; every other string value is protected.
     */
    private suspend fun protectMeta(value: JsonElement, path: String): JsonElement =
        when (value) {
            is JsonObject -> JsonObject(value.mapValues { (k, v) ->
                if (k in STRUCTURAL_KEYS) guardStructural(v, "meta.$k")
                else protectMeta(v, "$path.$k")
            })
            is JsonArray -> JsonArray(value.mapIndexed { i, v -> protectMeta(v, "$path[$i]") })
            is JsonPrimitive -> if (value.isString) JsonPrimitive(protect(value.content, path)) else value
        }

}
