/*
 * Validates tool-call arguments against a ToolSchema.Obj and wraps the checked object with typed
 * readers. parse enforces the byte limit and parses the text, reading blank text as an empty
 * object; of skips both. Both end in check, which walks the schema through checkObject and
 * checkValue, collects every error in one list and throws them together. The walk returns a
 * rebuilt object without null properties and with lowered counts, so raw is that checked copy.
 * parseWithoutBadRows retries a failed parse when every error lies in rows of one array.
 */
package com.dordatro.desktop.core.agent.tools

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A tool call's arguments, validated against the tool's [ToolSchema.Obj]: [raw] is the checked
 * object, and the typed readers take a property name. [limited] names the counts that were
 * lowered to their schema maximum, with the value they were lowered to.
 */
class ToolArguments private constructor(
    val raw: JsonObject,
    val limited: Map<String, Int> = emptyMap(),
) {
    /** A string property, or null when absent. */
    fun string(name: String): String? = (raw[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** A string property the schema requires; a missing one is a [ToolArgumentException]. */
    fun requireString(name: String): String =
        string(name) ?: throw ToolArgumentException(listOf(ToolArgumentError(ToolArgumentErrorCode.MISSING_FIELD, "$.$name")))

    /** An array of strings, or null when absent. */
    fun strings(name: String): List<String>? =
        (raw[name] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }

    /** An integer property, or null when absent. */
    fun int(name: String): Int? = (raw[name] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

    /** A boolean property, or null when absent. */
    fun boolean(name: String): Boolean? = (raw[name] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /** An object property, or null when absent. */
    fun obj(name: String): JsonObject? = raw[name] as? JsonObject

    /** These arguments carrying [limited] as the lowered counts. */
    fun withLimited(limited: Map<String, Int>): ToolArguments =
        if (limited == this.limited) this else ToolArguments(raw, limited)

    /**
     * Equality includes the lowered counts, so the same object with different limited maps is not
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is ToolArguments && other.raw == raw && other.limited == limited

    override fun hashCode(): Int = raw.hashCode() * 31 + limited.hashCode()

    /**
     * Only the checked object is shown; the lowered counts are left out.
     */
    override fun toString(): String = raw.toString()

    companion object {
        // The default configuration, so malformed text fails to parse and ends as NOT_AN_OBJECT
        // below.
        private val JSON = Json

        /**
         * Parses [argumentsJson] against [schema]. Throws [ToolArgumentException] with every error
         * found: the text over [maxArgumentBytes], not an object, or any property off the schema.
         * With [lowerCounts], an integer above the maximum of an `atMost` property is lowered to
         * that maximum instead of rejected, and recorded in [limited].
         */
        fun parse(
            schema: ToolSchema.Obj,
            argumentsJson: String,
            maxArgumentBytes: Int,
            lowerCounts: Boolean = false,
        ): ToolArguments {
            // Size is counted in UTF-8 bytes before any parsing: ten characters that take three
            // bytes each count as 30.
            if (argumentsJson.encodeToByteArray().size > maxArgumentBytes) {
                throw ToolArgumentException(listOf(ToolArgumentError(ToolArgumentErrorCode.TOO_LARGE, ROOT, maxArgumentBytes.toString())))
            }
            // An empty argument string stands for an empty object.
            val element = if (argumentsJson.isBlank()) {
                JsonObject(emptyMap())
            } else {
                // A parse failure becomes null, so malformed JSON, arrays and primitives all
                // report NOT_AN_OBJECT.
                runCatching { JSON.parseToJsonElement(argumentsJson) }.getOrNull()
            }
            val root = element as? JsonObject
                ?: throw ToolArgumentException(listOf(ToolArgumentError(ToolArgumentErrorCode.NOT_AN_OBJECT, ROOT)))
            return check(schema, root, lowerCounts)
        }

        /** Host-built arguments, checked against [schema] like a model's. */
        fun of(schema: ToolSchema.Obj, arguments: JsonObject): ToolArguments = check(schema, arguments, lowerCounts = false)

        /**
         * After [original] failed, parses [raw] again with the rows of [arrayField] that fail the
         * schema left out; null when the failure lies outside those rows or no row is left.
         */
        fun parseWithoutBadRows(
            schema: ToolSchema.Obj,
            raw: String,
            maxBytes: Int,
            arrayField: String,
            original: ToolArgumentException,
        ): ToolArguments? {
            // For arrayField "rows" the prefix is "$.rows[".
            val prefix = "$ROOT.$arrayField["
            // An error outside the rows, or no error at all, cannot be cured by dropping rows.
            if (original.errors.isEmpty() || original.errors.any { !it.path.startsWith(prefix) }) return null
            val root = runCatching { JSON.parseToJsonElement(raw) }.getOrNull() as? JsonObject ?: return null
            val rows = root[arrayField] as? JsonArray ?: return null
            // Example: the paths "$.rows[2].name", "$.rows[2].qty" and "$.rows[5]" give the bad
            // set {2, 5}.
            val bad = original.errors.mapNotNull { it.path.removePrefix(prefix).substringBefore(']').toIntOrNull() }.toSet()
            // The indexes in the error paths refer to the original array, so rows are filtered
            // against those positions.
            val kept = rows.filterIndexed { index, _ -> index !in bad }
            if (kept.isEmpty()) return null
            return runCatching {
                // Re-parses the rebuilt text under the same byte limit without lowering counts;
                // any new failure yields null rather than an exception.
                parse(schema, JsonObject(root + (arrayField to JsonArray(kept))).toString(), maxBytes)
            }.getOrNull()
        }

        private const val ROOT = "$"

        // One error list and one limited map are shared by the whole walk, so every error is
        // reported at once.
        private fun check(schema: ToolSchema.Obj, root: JsonObject, lowerCounts: Boolean): ToolArguments {
            val errors = ArrayList<ToolArgumentError>()
            val limited = LinkedHashMap<String, Int>()
            val checked = checkObject(schema, root, ROOT, errors, limited, lowerCounts)
            if (errors.isNotEmpty()) throw ToolArgumentException(errors)
            return ToolArguments(checked, limited)
        }

        private fun checkObject(
            schema: ToolSchema.Obj,
            value: JsonObject,
            path: String,
            errors: MutableList<ToolArgumentError>,
            limited: MutableMap<String, Int>,
            lowerCounts: Boolean,
        ): JsonObject {
            // Keeps the input's property order; null properties are left out, so raw never holds
            // them.
            val out = LinkedHashMap<String, JsonElement>()
            for ((name, element) in value) {
                val property = schema.properties[name]
                if (property == null) {
                    // The detail lists the allowed property names joined by "|", and the walk goes
                    // on to the next property.
                    errors += ToolArgumentError(ToolArgumentErrorCode.UNKNOWN_FIELD, "$path.$name", schema.properties.keys.joinToString("|"))
                    continue
                }
                // A null stands for an absent optional property.
                if (element is JsonNull) continue
                // The limited map is passed only for top-level properties, so lowered counts are
                // keyed by top-level name; nested objects get a throwaway map and array items get
                // none.
                out[name] = checkValue(property, element, "$path.$name", errors, limited.takeIf { path == ROOT }, name, lowerCounts)
            }
            // Required names are looked up in the checked output, so a required property given as
            // null counts as missing.
            for (name in schema.required) {
                if (name !in out) errors += ToolArgumentError(ToolArgumentErrorCode.MISSING_FIELD, "$path.$name")
            }
            return JsonObject(out)
        }

        private fun checkValue(
            schema: ToolSchema,
            value: JsonElement,
            path: String,
            errors: MutableList<ToolArgumentError>,
            limited: MutableMap<String, Int>?,
            name: String,
            lowerCounts: Boolean,
        ): JsonElement {
            // Records the error and returns the value unchanged, so the walk continues and
            // collects further errors.
            fun wrongType(): JsonElement {
                errors += ToolArgumentError(ToolArgumentErrorCode.WRONG_TYPE, path)
                return value
            }
            return when (schema) {
                is ToolSchema.Str -> {
                    val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return wrongType()
                    when {
                        // A string with an enum skips the length checks, and each string reports
                        // at most the first failing rule.
                        schema.enum != null && text !in schema.enum ->
                            errors += ToolArgumentError(ToolArgumentErrorCode.NOT_IN_ENUM, path, schema.enum.joinToString("|"))
                        schema.enum == null && text.length > schema.effectiveMaxLength ->
                            errors += ToolArgumentError(ToolArgumentErrorCode.TOO_LONG, path, schema.effectiveMaxLength.toString())
                        schema.enum == null && text.length < schema.minLength ->
                            errors += ToolArgumentError(ToolArgumentErrorCode.TOO_SHORT, path, schema.minLength.toString())
                        // The handle pattern is only checked when the length rules passed.
                        schema.handle && !ToolSchema.HANDLE_PATTERN.matches(text) ->
                            errors += ToolArgumentError(ToolArgumentErrorCode.INVALID_HANDLE, path)
                    }
                    value
                }
                is ToolSchema.Int32 -> {
                    // A quoted number, or any value intOrNull cannot read as an Int, is a wrong
                    // type, not out of range.
                    val number = (value as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: return wrongType()
                    val minimum = schema.minimum
                    val maximum = schema.maximum
                    when {
                        minimum != null && number < minimum -> {
                            errors += ToolArgumentError(ToolArgumentErrorCode.OUT_OF_RANGE, path, range(minimum, maximum))
                            value
                        }
                        // Example: maximum 50 with atMost, lowerCounts set and a top-level "limit"
                        // of 500 gives 50 in the output and limited["limit"] = 50. A value below
                        // the minimum is never raised.
                        maximum != null && number > maximum && schema.atMost && lowerCounts && limited != null -> {
                            limited[name] = maximum
                            JsonPrimitive(maximum)
                        }
                        // Without all the conditions for lowering, a value over the maximum is an
                        // error.
                        maximum != null && number > maximum -> {
                            errors += ToolArgumentError(ToolArgumentErrorCode.OUT_OF_RANGE, path, range(minimum, maximum))
                            value
                        }
                        else -> value
                    }
                }
                is ToolSchema.Bool -> {
                    (value as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: return wrongType()
                    // The boolean is only checked; the original element is kept.
                    value
                }
                is ToolSchema.Arr -> {
                    val items = value as? JsonArray ?: return wrongType()
                    // The items are checked even when the count is wrong, so their errors are
                    // reported too.
                    if (items.size > schema.maxItems) {
                        errors += ToolArgumentError(ToolArgumentErrorCode.TOO_MANY_ITEMS, path, schema.maxItems.toString())
                    }
                    if (items.size < schema.minItems) {
                        errors += ToolArgumentError(ToolArgumentErrorCode.TOO_FEW_ITEMS, path, schema.minItems.toString())
                    }
                    // Item paths look like "$.rows[3]"; items get no limited map, so counts inside
                    // arrays are never lowered.
                    JsonArray(items.mapIndexed { index, item -> checkValue(schema.items, item, "$path[$index]", errors, null, name, lowerCounts) })
                }
                is ToolSchema.Obj -> {
                    val nested = value as? JsonObject ?: return wrongType()
                    checkObject(schema, nested, path, errors, mutableMapOf(), lowerCounts)
                }
            }
        }

        // Open ends stay empty: minimum 1 and maximum 50 give "1..50", and no minimum gives
        // "..50".
        private fun range(minimum: Int?, maximum: Int?): String = "${minimum ?: ""}..${maximum ?: ""}"
    }
}
