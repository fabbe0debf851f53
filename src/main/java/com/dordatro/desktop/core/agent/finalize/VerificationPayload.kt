package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.settings.AgentProfilesConfig
import com.dordatro.desktop.core.settings.RunProfileConfig
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The decoded verification tool arguments: the batch id and one row per item.
 */
data class VerificationPayload(
    val batchId: String,
    val rows: List<VerificationRow>,
) {
    /** The verdict of each row, keyed by item id. */
    val verdictByItem: Map<String, VerificationVerdict>
        get() = rows.associate { it.id to it.verdict }

    /**
     * Returns the first row with this id, or null when no row has it or that row omits a reason.
     */
    fun reasonOf(id: String): VerificationReason? =
        rows.firstOrNull { it.id == id }?.reason

    companion object {
        /**
         * These keys are shared by the schema, decode and VerificationPayloadShape, so renaming
         * one changes all three at once.
         */
        const val BATCH_ID = "batchId"
        const val ROWS = "rows"
        const val ROW_ID = "id"
        const val ROW_VERDICT = "verdict"
        const val ROW_REASON = "reason"

        /**
         * The wide tool schema: any item id, every verdict, and a row cap at
         * the larger per-batch ceiling of the standard and deep-source profiles.
         *
         * A batch exceeding the per-batch cap of the run is rejected at decode
         * time with [VerificationPayloadRejection.TOO_MANY_ITEMS]; it is
         * never truncated.
         */
        fun schema(profiles: AgentProfilesConfig): ToolSchema.Obj =
            rows(
                maxRows = maxOf(
                    profiles.standard.maxVerificationItemsPerBatch,
                    profiles.deepSource.maxVerificationItemsPerBatch,
                ),
                ids = null,
                verdicts = VerificationVerdict.entries,
            )

        /**
         * The schema narrowed to one batch: the assigned [ids] become an enum,
         * the row cap is `ids.size`, and only the given [verdicts] are allowed.
         */
        fun schemaFor(
            ids: List<String>,
            verdicts: List<VerificationVerdict>,
        ): ToolSchema.Obj = rows(maxRows = ids.size, ids = ids, verdicts = verdicts)

        private fun rows(
            maxRows: Int,
            ids: List<String>?,
            verdicts: List<VerificationVerdict>,
        ): ToolSchema.Obj = ToolSchema.obj {
            shortId(BATCH_ID, description = "The batch id, echoed unchanged")
            array(
                ROWS,
                ToolSchema.obj {
                    // With no assigned ids (the wide schema), any short id is allowed and only
                    // decode's checks apply.
                    if (ids != null) enum(ROW_ID, ids) else shortId(ROW_ID, description = "An assigned item id")
                    enum(ROW_VERDICT, verdicts.map { it.name })
                    enum(
                        ROW_REASON,
                        VerificationReason.entries.map { it.name },
                        description = "Only with a failing verdict",
                    )
                    // The reason stays optional, so a row with a passing verdict can leave it out.
                    required(ROW_ID, ROW_VERDICT)
                },
                description = "One row per assigned item id, each id exactly once",
                maxItems = maxRows,
                minItems = 1,
            )
            required(BATCH_ID, ROWS)
        }

        /**
         * Decode the raw arguments against the per-run limits.
         *
         * Checks run in order: the per-batch cap first (a payload over the cap
         * is rejected, not truncated), then duplicate ids.
         */
        fun decode(
            arguments: ToolArguments,
            limits: RunProfileConfig,
        ): VerificationDecode {
            // A missing key throws from getValue, and a verdict or reason name outside its enum
            // throws from valueOf. Neither becomes an Invalid result.
            val rows = arguments.raw.getValue(ROWS).jsonArray.map { element ->
                val row = element.jsonObject
                VerificationRow(
                    id = row.getValue(ROW_ID).jsonPrimitive.content,
                    verdict = VerificationVerdict.valueOf(
                        row.getValue(ROW_VERDICT).jsonPrimitive.content,
                    ),
                    reason = row[ROW_REASON]?.jsonPrimitive?.content?.let(VerificationReason::valueOf),
                )
            }

            // The cap is checked before duplicates, so an oversized batch that also repeats an id
            // reports TOO_MANY_ITEMS. An empty rows array passes both checks here.
            val rejection = when {
                rows.size > limits.maxVerificationItemsPerBatch -> VerificationPayloadRejection.TOO_MANY_ITEMS
                // Ids a, b, a give a set of 2 against 3 rows, so the batch is rejected.
                rows.map { it.id }.toSet().size != rows.size -> VerificationPayloadRejection.DUPLICATE_ITEM
                else -> null
            }
            if (rejection != null) return VerificationDecode.Invalid(rejection)

            // The batch id is read only after the checks pass.
            return VerificationDecode.Valid(
                VerificationPayload(
                    batchId = arguments.raw.getValue(BATCH_ID).jsonPrimitive.content,
                    rows = rows,
                ),
            )
        }
    }
}
