/*
 * Builds a JSON `Finish` payload in which each field takes its largest accepted form, then
 * measures it in UTF-8 bytes. The answer fills its allowance with one-byte characters, the
 * coverage reason uses characters that escape to six bytes each, and the authority and choice-set
 * handles are twelve characters long.
 */
package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.settings.RunProfileConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Maximum-size `Finish` payload for byte measurement. Handle strings are
 * structural placeholders of a prefix character and eleven digits.
 */
object FinishPayloadShape {
    fun maximum(limits: RunProfileConfig): JsonObject =
        buildJsonObject {
            // Decode accepts a choice-set handle only with this status.
            put(FinishPayload.STATUS, "NEEDS_INPUT")
            // An ASCII 'a' is one byte, so this value's serialized size equals the decode ceiling
            // exactly.
            put(
                FinishPayload.ANSWER,
                "a".repeat(FinishPayload.answerAllowanceBytes(limits)),
            )
            put(
                FinishPayload.COVERAGE,
                buildJsonObject {
                    put(FinishPayload.COVERAGE_STATE, CoverageStatementState.PARTIAL.wire)
                    // Control characters serialize escaped, at six bytes each.
                    put(
                        FinishPayload.COVERAGE_REASON,
                        "\u0001".repeat(FinishPayload.MAX_COVERAGE_REASON_CHARS),
                    )
                    // Yields 16 ids, r00000000000 through r00000000015.
                    put(
                        FinishPayload.COVERAGE_RUN_AUTHORITY,
                        ids('r', FinishPayload.MAX_COVERAGE_RUN_AUTHORITY_IDS),
                    )
                },
            )
            put(FinishPayload.CHOICE_SET, id('x', 0))
        }

    /**
     * Counts the compact JSON text, including keys, quotes and braces.
     */
    fun maximumBytes(limits: RunProfileConfig): Int =
        maximum(limits).toString().encodeToByteArray().size

    private fun ids(prefix: Char, count: Int, offset: Int = 0): JsonArray =
        JsonArray((0 until count).map { JsonPrimitive(id(prefix, offset + it)) })

    /**
     * Gives twelve characters for any non-negative Int, e.g. id('x', 0) is "x00000000000".
     */
    internal fun id(prefix: Char, n: Int): String =
        prefix + n.toString().padStart(11, '0')
}
