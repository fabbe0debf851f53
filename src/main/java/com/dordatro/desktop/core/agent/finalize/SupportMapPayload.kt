package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolSchema
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The wire shape of the support-mapping call: one row per sentence id, each naming the evidence
 * that supports it.
 *
 * The unit and support ids can travel as an `enum` over exactly the presented ids, so only a listed
 * id can be proposed.
 */
object SupportMapPayload {
    const val ROWS = "rows"
    const val UNIT = "unit"
    const val SUPPORT = "support"

    /**
     * Caps each row's support list through the array's maxItems.
     */
    const val MAX_SUPPORTS_PER_UNIT = 4

    /**
     * The `enum` is materialized only up to this many values; above it the fields stay plain ids.
     */
    const val MAX_ENUM_VALUES = 128

    const val GROUP_SIZE = 128

    fun schema(maxRows: Int): ToolSchema.Obj =
        rows(maxRows = maxRows, unitIds = null, supportIds = null)

    /**
     * Restricts the ids to the presented sets where they fit an `enum`; an empty support set is left
     * unrestricted so no row set becomes unsatisfiable.
     */
    fun schemaFor(
        unitIds: List<String>,
        supportIds: List<String>,
    ): ToolSchema.Obj =
        rows(
            maxRows = unitIds.size,
            unitIds = unitIds.takeIf { it.size <= MAX_ENUM_VALUES },
            supportIds = supportIds.takeIf { it.isNotEmpty() && it.size <= MAX_ENUM_VALUES },
        )

    /**
     * maxRows caps the row count only; it does not stop one unit id from repeating.
     */
    private fun rows(
        maxRows: Int,
        unitIds: List<String>?,
        supportIds: List<String>?,
    ): ToolSchema.Obj =
        ToolSchema.obj {
            array(
                "rows",
                ToolSchema.obj {
                    // Past MAX_ENUM_VALUES ids the unit falls back to a plain short id, so
                    // unlisted ids can be proposed.
                    if (unitIds == null) shortId(UNIT, "A listed sentence id") else enum(UNIT, unitIds)
                    array(
                        SUPPORT,
                        if (supportIds == null) {
                            ToolSchema.SHORT_ID
                        } else {
                            ToolSchema.Str(enum = supportIds)
                        },
                        "Evidence labels (S#) of the passages that state it, or product (p_N) / run (r…) " +
                            "authority ids; empty when it states no fact",
                        maxItems = MAX_SUPPORTS_PER_UNIT,
                    )
                    required(UNIT, SUPPORT)
                },
                "One row per listed sentence id, each id exactly once",
                minItems = 1,
                maxItems = maxRows,
            )
            required(ROWS)
        }

    /**
     * Unit id to its distinct support ids; the first row for a unit wins.
     */
    fun decode(arguments: ToolArguments): Map<String, List<String>> =
        buildMap {
            // A missing `rows`, `unit` or `support` key throws from getValue rather than yielding
            // an empty map.
            for (row in arguments.raw.getValue(ROWS).jsonArray) {
                val obj = row.jsonObject
                // Duplicate rows for one unit keep the first, and supports are de-duplicated. For
                // example, rows u1:[S1,S1,S2] then u1:[S3] decode to {u1=[S1,S2]}.
                putIfAbsent(
                    obj.getValue(UNIT).jsonPrimitive.content,
                    obj.getValue(SUPPORT).jsonArray.map { it.jsonPrimitive.content }.distinct(),
                )
            }
        }
}
