package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.settings.RunProfileConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The largest verification argument object a run can produce: a batch at the
 * configured per-batch cap, with verdict and reason each at their longest name.
 */
object VerificationPayloadShape {
    fun maximum(limits: RunProfileConfig): JsonObject {
        // The longest verdict and reason names make the row as large as any real row can be.
        val verdict = VerificationVerdict.entries.maxBy { it.name.length }.name
        val reason = VerificationReason.entries.maxBy { it.name.length }.name
        return buildJsonObject {
            put(VerificationPayload.BATCH_ID, FinishPayloadShape.id('b', 0))
            put(
                VerificationPayload.ROWS,
                JsonArray(
                    (0 until limits.maxVerificationItemsPerBatch).map { index ->
                        buildJsonObject {
                            // Each index gets its own id, so the rows are also as many as the
                            // duplicate check allows.
                            put(VerificationPayload.ROW_ID, FinishPayloadShape.id('u', index))
                            put(VerificationPayload.ROW_VERDICT, verdict)
                            // Every row carries a reason, although real rows may omit one, so the
                            // size is an upper bound.
                            put(VerificationPayload.ROW_REASON, reason)
                        }
                    },
                ),
            )
        }
    }

    /** The UTF-8 size of [maximum]. */
    fun maximumBytes(limits: RunProfileConfig): Int =
        maximum(limits).toString().encodeToByteArray().size
}
