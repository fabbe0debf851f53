package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The token classifier's BIO label set, read from the model's own `config.json`
 * `id2label`, with a mapping from entity labels onto [PiiCategory].
 */
public class PiiLabelMap(
    public val labels: List<String>,
    private val categoryByLabel: Map<String, String>,
) {
    /** The distinct entity labels present (BIO prefixes stripped), `O` excluded. */
    public val entityLabels: Set<String>
        get() = labels.filter { it != "O" }.map { it.substringAfter('-') }.toSet()

    /** The entity label's [PiiCategory], or null when it isn't mapped to a known category. */
    public fun category(entityLabel: String): PiiCategory? =
        categoryByLabel[entityLabel]?.let { runCatching { PiiCategory.valueOf(it) }.getOrNull() }

    public companion object {
        /**
         * Load `id2label` from [configPath] and validate dense `0 until size` ids.
         * [categoryByLabel] maps each un-prefixed entity label to its [PiiCategory] name.
         */
        public fun load(configPath: Path, categoryByLabel: Map<String, String>): PiiLabelMap {
            // A missing id2label fails here.
            val id2label = Json.parseToJsonElement(Files.readString(configPath)).jsonObject["id2label"]?.jsonObject
                ?: error("config.json has no id2label")
            // Sorting is numeric, so "10" follows "2"; a non-integer key throws
            // NumberFormatException here, before the density check.
            val labels = id2label.entries
                .map { (id, name) -> id.toInt() to name.jsonPrimitive.content }
                .sortedBy { it.first }
                .map { it.second }
            // Index in labels must equal the model's output id, so ids must be exactly 0 until
            // size; ids {0, 1, 3} sort to [0, 1, 3] against [0, 1, 2] and fail.
            require(labels.indices.toList() == id2label.keys.map { it.toInt() }.sorted()) { "id2label is not dense" }
            return PiiLabelMap(labels, categoryByLabel)
        }
    }
}
