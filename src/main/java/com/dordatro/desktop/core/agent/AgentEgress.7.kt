package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiAliases
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public class AgentEgress(
    private val session: EgressSession,
    private val pseudonymizer: TextPseudonymizer,
) {
    /** A string primitive shaped like a source handle. */
    private fun isSourceHandle(element: JsonElement): Boolean {
        val primitive = element as? JsonPrimitive ?: return false
        // isString separates a quoted "5" from the number 5, whose content is also "5".
        return primitive.isString && SOURCE_HANDLE.matches(primitive.content)
    }

    /** A string primitive shaped like an evidence label. */
    private fun isEvidenceLabel(element: JsonElement): Boolean {
        val primitive = element as? JsonPrimitive ?: return false
        return primitive.isString && EVIDENCE_LABEL.matches(primitive.content)
    }

    /**
     * A whole-document observation: its `block` marker and its fixed note pass through as they
     * are, and every other field is scanned as an observation. Returns null when the text is not
     * such an observation.
     */
    private suspend fun protectWhole(text: String, path: String): String? {
        val root = runCatching { JSON.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null
        if ((root["block"] as? JsonPrimitive)?.content != "WHOLE_DOCUMENT") return null
        val note = root["note"] as? JsonPrimitive ?: return null
        // The note must match this exact text, or the object is not treated as a whole-document
        // observation and null is returned.
        if (!note.isString || note.content != "The whole of this source is below, in reading order, placed here by Dordatro before your first turn. Its passages are labelled evidence like any passage you read. Nothing more of this source can be read, so do not read or search it again. If it does not hold all of what was asked (another document the question names, for example), search for the rest; say the sources do not cover it only when that finds nothing.") return null
        // Block and note are removed first so only the remaining fields are scanned; their paths
        // gain a ".whole" suffix.
        val scanned = protectObservation(
            text = JsonObject(root - "note" - "block").toString(), path = "$path.whole",
        )
        val body = JSON.parseToJsonElement(scanned) as? JsonObject ?: return null
        // The linked map puts block and note first, then the scanned fields in the order the scan
        // returns them.
        return JsonObject(
            linkedMapOf<String, JsonElement>("block" to root.getValue("block"), "note" to note) + body,
        ).toString()
    }

    /**
     * An outline: an array of objects with primitive fields. Each string field is protected,
     * except `handle`, which must be a unit handle; non-string fields pass through untouched.
     * Returns null when the value does not have that shape.
     */
    private suspend fun protectOutline(value: JsonElement, path: String): JsonElement? {
        val entries = value as? JsonArray ?: return null
        val updated = entries.mapIndexed { index, element ->
            val entry = element as? JsonObject ?: return null
            val fields = entry.mapValues { (key, field) ->
                val primitive = field as? JsonPrimitive ?: return null
                when {
                    !primitive.isString -> field
                    // A handle is never pseudonymized; one that fails UNIT_HANDLE rejects the
                    // whole outline.
                    key == "handle" -> primitive.takeIf { UNIT_HANDLE.matches(it.content) }
                        ?: return null
                    else -> JsonPrimitive(protect(primitive.content, "$path[$index].$key"))
                }
            }
            JsonObject(fields)
        }
        return JsonArray(updated)
    }

    /**
     * Pseudonymize a string the model authored. The placeholders it contains are checked first,
     * then kept as they are, while the text between them is pseudonymized.
     */
    private suspend fun protectModelAuthored(text: String): String {
        checkPlaceholders(text)
        val out = StringBuilder()
        var last = 0
        PiiAliases.PLACEHOLDER.findAll(text).forEach { match ->
            out.append(pseudonymizer.pseudonymize(text.substring(last, match.range.first), session))
            out.append(match.value)
            // Ranges are inclusive, so the next gap starts one past the match end.
            last = match.range.last + 1
        }
        // This is the tail after the last placeholder, or the whole text when there is none; it
        // may be empty.
        out.append(pseudonymizer.pseudonymize(text.substring(last), session))
        return out.toString()
    }

    /**
     * Pseudonymize a cloud-bound string. An alias-shaped string is refused, naming where it was
     * found when a path is given.
     */
    internal suspend fun protect(text: String, path: String? = null): String {
        // An alias-shaped string is refused, never pseudonymized.
        if (aliasShaped(text)) {
            val where = path?.let { jsonPathOf(text, it) }
            throw AgentEgressException(EgressRejection.ALIAS_SHAPED_LITERAL, where)
        }
        return pseudonymizer.pseudonymize(text, session)
    }

    private fun aliasShaped(text: String): Boolean =
        PiiAliases.PLACEHOLDER.containsMatchIn(text) || PARTIAL.containsMatchIn(text)

    /**
     * When [text] is JSON, the path of the alias-shaped string inside it; otherwise [path].
     */
    private fun jsonPathOf(text: String, path: String): String {
        fun find(element: JsonElement, at: String): String? = when (element) {
            is JsonPrimitive -> if (element.isString && aliasShaped(element.content)) at else null
            is JsonObject -> element.entries.firstNotNullOfOrNull { (key, child) -> find(child, "$at.$key") }
            is JsonArray -> element.withIndex().firstNotNullOfOrNull { (index, child) -> find(child, "$at[$index]") }
        }

        // Non-JSON text, or JSON with no alias-shaped string, falls back to the given path.
        val root = runCatching { JSON.parseToJsonElement(text) }.getOrNull() ?: return path
        return find(root, path) ?: path
    }
}
