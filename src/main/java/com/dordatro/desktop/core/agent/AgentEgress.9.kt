package com.dordatro.desktop.core.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AgentEgress {

    /** Protect the text and section fields of each block in a blocks array, recursing into spans,
     *  so a block keeps its other fields while the words a model sees are swept. */
    private suspend fun protectBlocks(value: JsonElement, path: String): JsonElement {
        val blocks = value as? JsonArray ?: return value
        return JsonArray(blocks.mapIndexed { i, b ->
            val obj = b as? JsonObject ?: return@mapIndexed b
            // The copy keeps other fields and key order; only swept keys are replaced.
            val m = LinkedHashMap<String, JsonElement>(obj)
            (obj["text"] as? JsonPrimitive)?.takeIf { it.isString }?.let {
                m["text"] = JsonPrimitive(protect(it.content, "$path[$i].text"))
            }
            (obj["section"] as? JsonPrimitive)?.takeIf { it.isString }?.let {
                m["section"] = JsonPrimitive(protect(it.content, "$path[$i].section"))
            }
            (obj["spans"] as? JsonArray)?.let {
                // With path "blocks", this yields paths like "blocks[2].spans[0].text".
                m["spans"] = protectBlocks(it, "$path[$i].spans")
            }
            JsonObject(m)
        })
    }

}
