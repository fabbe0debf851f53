/*
 * Checks a tool's JSON schema against a restricted subset by walking its object nodes recursively,
 * collecting readable violation strings instead of stopping at the first one. The walk descends
 * only through properties and items, tracking depth and a shared node count along the way, and the
 * node total is checked once after the walk ends.
 */
package com.dordatro.desktop.core.agent.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The JSON-Schema subset accepted for tool declarations. */
object ToolSchemaSubset {
    const val MAX_DEPTH = 8
    const val MAX_NODES = 256
    const val MAX_PROPERTIES = 128
    const val MAX_ENUM_VALUES = 128

    private val FORBIDDEN_KEYS = setOf(
        "\$ref", "format", "pattern", "allOf", "anyOf", "oneOf", "not",
        "\$defs", "definitions",
    )
    private val ALLOWED_TYPES = setOf("object", "string", "integer", "number", "boolean", "array")

    /** Returns a list of violations; empty = schema is inside the supported subset. */
    fun violations(schema: JsonObject): List<String> {
        val out = mutableListOf<String>()
        var nodes = 0

        fun walk(node: JsonObject, depth: Int, path: String) {
            nodes++
            if (depth > MAX_DEPTH) out += "depth>$MAX_DEPTH at $path"
            node.keys.filter { it in FORBIDDEN_KEYS }.forEach { out += "forbidden '$it' at $path" }
            val type = node["type"]?.jsonPrimitive?.content
            // A node without a type is reported as type 'null'.
            if (type == null || type !in ALLOWED_TYPES) out += "type '$type' at $path"
            (node["enum"] as? JsonArray)?.let {
                if (it.size > MAX_ENUM_VALUES) out += "enum>$MAX_ENUM_VALUES at $path"
            }
            (node["properties"] as? JsonObject)?.let { props ->
                if (props.size > MAX_PROPERTIES) out += "properties>$MAX_PROPERTIES at $path"
                props.forEach { (k, v) -> walk(v.jsonObject, depth + 1, "$path.$k") }
            }
            (node["items"] as? JsonObject)?.let { walk(it, depth + 1, "$path[]") }
        }
        // The root starts at depth 1 with path "$", so nested paths read like "$.a.b[]".
        walk(schema, 1, "$")
        if (nodes > MAX_NODES) out += "nodes>$MAX_NODES"
        return out
    }
}
