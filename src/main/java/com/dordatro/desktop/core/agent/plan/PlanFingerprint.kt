package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.tools.RunCursorCodec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Fingerprint of a planner call: the key is built from the canonical form of the
 * arguments, so key order in the JSON does not change it.
 */
object PlanFingerprint {

    /**
     * `sha256` of the canonicalized arguments together with the prompt version. The
     * canonizer sorts object keys recursively.
     */
    fun of(arguments: String, promptVersion: Int): String {
        // Malformed argument JSON throws here instead of producing a fingerprint.
        val core = Json.parseToJsonElement(arguments)
        // The prompt version is part of the hashed text, so identical arguments under another
        // prompt version give a different key.
        return RunCursorCodec.sha256("v1/p${promptVersion}/${canonical(core)}")
    }

    /**
     * {"b":1,"a":2} becomes {"a":2,"b":1}; array order is kept, and keys are re-encoded as JSON
     * strings so escaping stays uniform.
     */
    private fun canonical(element: JsonElement): String = when (element) {
        is JsonObject -> element.entries.sortedBy { it.key }
            .joinToString(prefix = "{", postfix = "}", separator = ",") { (key, value) ->
                "${JsonPrimitive(key)}:${canonical(value)}"
            }
        is JsonArray -> element.joinToString(prefix = "[", postfix = "]", separator = ",") { canonical(it) }
        else -> element.toString()
    }
}
