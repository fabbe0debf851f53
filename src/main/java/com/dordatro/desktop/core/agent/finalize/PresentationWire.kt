package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.domain.chat.BlockKind
import com.dordatro.desktop.core.domain.chat.ChartSpec
import com.dordatro.desktop.core.domain.chat.ChartType
import com.dordatro.desktop.core.domain.chat.ColumnType
import com.dordatro.desktop.core.domain.chat.ComparisonAxis
import com.dordatro.desktop.core.domain.chat.Currencies
import com.dordatro.desktop.core.domain.chat.DecimalMark
import com.dordatro.desktop.core.domain.chat.DefaultSort
import com.dordatro.desktop.core.domain.chat.NumberScale
import com.dordatro.desktop.core.domain.chat.PeriodKind
import com.dordatro.desktop.core.domain.chat.PresentationBlock
import com.dordatro.desktop.core.domain.chat.PresentationColumn
import com.dordatro.desktop.core.domain.chat.RowGroup
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object PresentationWire {

    /** The tool-call argument that carries the presentation blocks. */
    const val FIELD = "presentation"

    /**
     * These limits set the schema's maxItems bounds. read does not check them again.
     */
    const val MAX_BLOCKS = 4
    const val MAX_COLUMNS = 12
    const val MAX_GROUPS = 100
    const val MAX_SERIES = 4

    /** Upper bound for a table or row position. */
    private const val MAX_INDEX = 1000

    /** JSON schema of the [FIELD] property offered to the model. */
    val schema: ToolSchema.Arr = ToolSchema.Arr(
        ToolSchema.obj {
            integer("table", minimum = 0, maximum = MAX_INDEX)
            enum("kind", BlockKind.entries.map { it.name })
            array(
                "columns",
                ToolSchema.obj {
                    integer("index", minimum = 0, maximum = MAX_COLUMNS)
                    enum("type", ColumnType.entries.map { it.name })
                    enum("decimal", DecimalMark.entries.map { it.name })
                    enum("currency", Currencies.KNOWN.keys.toList())
                    enum("scale", NumberScale.entries.map { it.name })
                    enum("period", PeriodKind.entries.map { it.name })
                    required("index", "type")
                },
                maxItems = MAX_COLUMNS,
            )
            enum("entitiesAre", ComparisonAxis.entries.map { it.name })
            array(
                "groups",
                ToolSchema.obj {
                    integer("row", minimum = 0, maximum = MAX_INDEX)
                    integer("parent", minimum = 0, maximum = MAX_INDEX)
                    required("row", "parent")
                },
                maxItems = MAX_GROUPS,
            )
            obj("defaultSort") {
                integer("column", minimum = 0, maximum = MAX_COLUMNS)
                boolean("descending")
                required("column", "descending")
            }
            obj("chart") {
                enum("type", ChartType.entries.map { it.name })
                integer("x", minimum = 0, maximum = MAX_COLUMNS)
                array("series", ToolSchema.Int32(null, 0, MAX_COLUMNS), maxItems = MAX_SERIES)
            }
            required("table", "kind")
        },
        "Optional labels for Markdown tables already in answerMarkdown (no values, no text)",
        MAX_BLOCKS,
    )

    /** Size in bytes of the [FIELD] property: its name, its schema and [FIELD_OVERHEAD]. */
    val SCHEMA_BYTES: Int by lazy {
        // FIELD is ASCII, so its length equals its byte count. For example, 12 + schema bytes + 4.
        FIELD.length + schema.toJson().toString().encodeToByteArray().size + FIELD_OVERHEAD
    }

    /** The quotes around the property name, its colon and its comma. */
    private const val FIELD_OVERHEAD = 4

    private val HOISTED = listOf("kind", "table")

    /**
     * Repairs the shapes of the [FIELD] property that have a single reading and returns the
     * rewritten arguments, or null when the arguments are unusable or need no change.
     */
    fun normalise(arguments: String): String? {
        // Malformed JSON and a root that is not an object both end here as null, meaning no
        // rewrite.
        val root = runCatching { Json.parseToJsonElement(arguments).jsonObject }.getOrNull()
            ?: return null
        val field = root[FIELD] ?: return null
        val blocks = blocksOf(field) ?: return null
        // Entries that are not objects are kept as they are.
        val repaired = JsonArray(blocks.map { (it as? JsonObject)?.let(::normalisedBlock) ?: it })
        // Only a block array that already needed no repair counts as unchanged. A lone object or a
        // quoted string always comes back as an array, so it is always rewritten.
        if (repaired == field) return null
        return JsonObject(root + (FIELD to repaired)).toString()
    }

    /**
     * The blocks a field holds as an array, a single block object, or either of those quoted
     * as a JSON string. null means it holds nothing usable.
     */
    private fun blocksOf(field: JsonElement): JsonArray? = when {
        field is JsonArray -> field
        // A single block without the enclosing array
        field is JsonObject -> JsonArray(listOf(field))
        field is JsonPrimitive && field.isString -> {
            val inner = runCatching { Json.parseToJsonElement(field.content) }.getOrNull()
            // A string holding a scalar is not blocks.
            if (inner != null && inner !is JsonPrimitive) blocksOf(inner) else null
        }
        else -> null
    }

    /**
     * Drops null-valued properties from the block and its columns, and moves `kind`/`table`
     * out of the `chart` object. A value already on the block wins over the one in `chart`,
     * and both keys are always removed from `chart`. A chart block without a kind becomes CHART.
     */
    private fun normalisedBlock(obj: JsonObject): JsonObject {
        // Nulls go first so that a block holding "kind": null still takes the kind from chart
        // below.
        val out = withoutNulls(obj).toMutableMap()
        (out["columns"] as? JsonArray)?.let { columns ->
            out["columns"] = JsonArray(
                columns.map { (it as? JsonObject)?.let { c -> JsonObject(withoutNulls(c)) } ?: it },
            )
        }
        val chart = out["chart"] as? JsonObject ?: return JsonObject(out)

        // A null inside chart is dropped before hoisting, so it never fills a missing kind or
        // table.
        val mirrored = withoutNulls(chart).toMutableMap()
        HOISTED.forEach { key ->
            if (key !in out && key in mirrored) out[key] = mirrored.getValue(key)
            mirrored -= key
        }
        out["chart"] = JsonObject(mirrored)
        // Only blocks that carry a chart object get this default. Blocks without a chart returned
        // above unchanged.
        if ("kind" !in out) out["kind"] = JsonPrimitive("CHART")
        return JsonObject(out)
    }

    /** The properties whose value is not JSON null. */
    private fun withoutNulls(obj: JsonObject): Map<String, JsonElement> =
        obj.filterValues { it !is JsonNull }

    /**
     * This expects arguments that already match schema. A missing kind, an unknown enum name, or a
     * field that is not an array throws instead of being skipped.
     */
    fun read(raw: JsonObject): List<PresentationBlock> =
        raw[FIELD]?.jsonArray?.map { block(it.jsonObject) } ?: emptyList()

    private fun block(obj: JsonObject): PresentationBlock = PresentationBlock(
        table = intOf(obj, "table"),
        kind = BlockKind.valueOf(text(obj, "kind")!!),
        columns = array(obj, "columns").map { column(it.jsonObject) },
        entitiesAre = text(obj, "entitiesAre")?.let { ComparisonAxis.valueOf(it) },
        groups = array(obj, "groups").map {
            val g = it.jsonObject
            RowGroup(intOf(g, "row"), intOf(g, "parent"))
        },
        defaultSort = obj["defaultSort"]?.jsonObject?.let {
            // Only "true" or "false" are accepted, as a JSON boolean or as a string. Anything else
            // throws.
            DefaultSort(intOf(it, "column"), it["descending"]!!.jsonPrimitive.content.toBooleanStrict())
        },
        chart = obj["chart"]?.jsonObject?.let { chart ->
            ChartSpec(
                type = text(chart, "type")?.let { ChartType.valueOf(it) } ?: ChartType.BAR,
                x = text(chart, "x")?.toInt() ?: 0,
                series = array(chart, "series").map { it.jsonPrimitive.int },
            )
        },
    )

    private fun column(obj: JsonObject): PresentationColumn = PresentationColumn(
        index = intOf(obj, "index"),
        type = ColumnType.valueOf(text(obj, "type")!!),
        decimal = text(obj, "decimal")?.let { DecimalMark.valueOf(it) },
        currency = text(obj, "currency"),
        scale = text(obj, "scale")?.let { NumberScale.valueOf(it) },
        period = text(obj, "period")?.let { PeriodKind.valueOf(it) },
    )

    /**
     * This throws when the property is missing or is not an integer.
     */
    private fun intOf(obj: JsonObject, name: String): Int = obj[name]!!.jsonPrimitive.int
    private fun text(obj: JsonObject, name: String): String? = obj[name]?.jsonPrimitive?.content
    /**
     * An absent or non-array property reads as empty.
     */
    private fun array(obj: JsonObject, name: String): List<JsonElement> = obj[name] as? JsonArray ?: emptyList()
}
