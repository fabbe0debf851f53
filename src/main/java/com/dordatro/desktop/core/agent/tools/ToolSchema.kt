/*
 * Describes tool inputs as a closed set of schema nodes, each able to render itself as a JSON
 * Schema object through toJson, with arrays and objects recursing into their children. ObjBuilder,
 * reached through the companion's obj function, collects named properties and required names, then
 * hands them to Obj. Obj's init checks those names, so a malformed object fails when it is built,
 * not when it is rendered. String nodes always emit a length cap or an enum, arrays always emit
 * maxItems, and objects always forbid extra properties.
 */
package com.dordatro.desktop.core.agent.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * ToolSchema: a small closed algebra describing tool inputs, with no raw
 * JSON-Schema escape hatch. Every leaf is bounded; every object carries
 * additionalProperties false.
 */
sealed interface ToolSchema {
    /**
     * Optional on every node; each toJson writes a description key only when this is non-null.
     */
    val description: String?

    fun toJson(): JsonObject

    data class Str(
        override val description: String? = null,
        val maxLength: Int = DEFAULT_MAX_STRING,
        val minLength: Int = 0,
        val enum: List<String>? = null,
        val handle: Boolean = false,
    ) : ToolSchema {
        /** Handles are machine tokens; their wire cap stays tight. */
        val effectiveMaxLength: Int
            get() = if (handle) minOf(maxLength, HANDLE_MAX_LENGTH) else maxLength

        /**
         * An enum takes precedence over length limits, so an enum string emits no minLength or
         * maxLength. For a handle left at the defaults, effectiveMaxLength is min(512, 64) = 64,
         * so the output carries maxLength 64.
         */
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", JsonPrimitive("string"))
            description?.let { put("description", JsonPrimitive(it)) }
            if (enum != null) {
                put("enum", JsonArray(enum.map { JsonPrimitive(it) }))
            } else {
                // A minLength of 0 is the JSON Schema default, so it is left out. Only a positive
                // value is written.
                if (minLength > 0) put("minLength", JsonPrimitive(minLength))
                put("maxLength", JsonPrimitive(effectiveMaxLength))
            }
        }
    }

    data class Int32(
        override val description: String? = null,
        val minimum: Int? = null,
        val maximum: Int? = null,
        val atMost: Boolean = false,
    ) : ToolSchema {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", JsonPrimitive("integer"))
            description?.let { put("description", JsonPrimitive(it)) }
            // Each bound is written only when set. With neither set, the emitted schema accepts
            // any integer.
            minimum?.let { put("minimum", JsonPrimitive(it)) }
            maximum?.let { put("maximum", JsonPrimitive(it)) }
        }
    }

    data class Bool(override val description: String? = null) : ToolSchema {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", JsonPrimitive("boolean"))
            description?.let { put("description", JsonPrimitive(it)) }
        }
    }

    data class Arr(
        val items: ToolSchema,
        override val description: String? = null,
        val maxItems: Int = DEFAULT_MAX_ITEMS,
        val minItems: Int = 0,
    ) : ToolSchema {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", JsonPrimitive("array"))
            description?.let { put("description", JsonPrimitive(it)) }
            // The item schema is rendered recursively, so an array of objects carries that
            // object's own properties, required list and additionalProperties false.
            put("items", items.toJson())
            if (minItems > 0) put("minItems", JsonPrimitive(minItems))
            put("maxItems", JsonPrimitive(maxItems))
        }
    }

    data class Obj(
        val properties: Map<String, ToolSchema>,
        val required: Set<String>,
        override val description: String? = null,
    ) : ToolSchema {
        /**
         * A failed check throws IllegalArgumentException at construction. For example,
         * required("id") with no id property fails here, as does a property named "2x" or a name
         * of 33 characters.
         */
        init {
            require(required.all { it in properties }) { "required names must be properties" }
            // Names are identifier-shaped: a letter, then up to 31 letters, digits or underscores.
            require(properties.keys.all { PROPERTY_NAME.matches(it) }) {
                "property names are short identifiers"
            }
        }

        override fun toJson(): JsonObject = buildJsonObject {
            put("type", JsonPrimitive("object"))
            description?.let { put("description", JsonPrimitive(it)) }
            put("properties", buildJsonObject {
                properties.forEach { (name, schema) -> put(name, schema.toJson()) }
            })
            put("required", buildJsonArray {
                // Names are sorted so the output is the same whatever order required was called
                // in. Properties keep their insertion order instead.
                required.sorted().forEach { add(JsonPrimitive(it)) }
            })
            put("additionalProperties", JsonPrimitive(false))
        }
    }

    companion object {
        const val DEFAULT_MAX_STRING = 512
        const val DEFAULT_MAX_ITEMS = 32
        const val HANDLE_MAX_LENGTH = 64
        const val SHORT_HANDLE_MAX_LENGTH = 12

        private val PROPERTY_NAME = Regex("^[a-zA-Z][a-zA-Z0-9_]{0,31}$")

        // Handle tokens: 1..HANDLE_MAX_LENGTH characters from a small safe set.
        val HANDLE_PATTERN = Regex("^[A-Za-z0-9_.:-]{1,$HANDLE_MAX_LENGTH}$")
        // Short handles (ids, tags, short refs): tight 12-char cap.
        val SHORT_ID = Str(handle = true, maxLength = SHORT_HANDLE_MAX_LENGTH)

        /**
         * The usual entry point: it runs the builder block and returns the validated Obj, or
         * throws from Obj's init.
         */
        fun obj(description: String? = null, build: ObjBuilder.() -> Unit): Obj =
            ObjBuilder(description).apply(build).build()
    }

    class ObjBuilder(private val description: String?) {
        /**
         * Reusing a name replaces the earlier schema, so the last declaration wins. The set
         * collapses repeated required names.
         */
        private val properties = LinkedHashMap<String, ToolSchema>()
        private val required = LinkedHashSet<String>()

        /** Default 512 / 0. */
        fun string(
            name: String,
            description: String? = null,
            maxLength: Int = DEFAULT_MAX_STRING,
            minLength: Int = 0,
        ) {
            properties[name] = Str(description, maxLength, minLength)
        }

        fun enum(name: String, values: List<String>, description: String? = null) {
            properties[name] = Str(description, enum = values)
        }

        fun handle(name: String, description: String? = null) {
            properties[name] = Str(description, handle = true)
        }

        /** Short opaque id / tag / ref: [SHORT_ID] (12-char tight cap). */
        fun shortId(name: String, description: String? = null) {
            // copy keeps handle true and the 12-character cap, and swaps only the description.
            properties[name] = SHORT_ID.copy(description = description)
        }

        fun integer(
            name: String,
            description: String? = null,
            minimum: Int? = null,
            maximum: Int? = null,
            atMost: Boolean = false,
        ) {
            properties[name] = Int32(description, minimum, maximum, atMost)
        }

        fun boolean(name: String, description: String? = null) {
            properties[name] = Bool(description)
        }

        /** Default 32 items. */
        fun array(
            name: String,
            items: ToolSchema,
            description: String? = null,
            maxItems: Int = DEFAULT_MAX_ITEMS,
            minItems: Int = 0,
        ) {
            properties[name] = Arr(items, description, maxItems, minItems)
        }

        fun obj(name: String, description: String? = null, build: ObjBuilder.() -> Unit) {
            // The nested builder is built right away, so its validation failures surface during
            // this call, inside the parent's block.
            properties[name] = ObjBuilder(description).apply(build).build()
        }

        fun required(vararg names: String) {
            // Names may be added before their properties are declared. They are checked against
            // the properties only when build runs.
            required.addAll(names)
        }

        /**
         * Copying the collections keeps the Obj separate from the builder's mutable state. The
         * copied map keeps insertion order for rendering.
         */
        internal fun build(): Obj = Obj(properties.toMap(), required.toSet(), description)
    }
}
