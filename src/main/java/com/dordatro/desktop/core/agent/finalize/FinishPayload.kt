package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.domain.chat.PresentationBlock
import com.dordatro.desktop.core.settings.AgentProfilesConfig
import com.dordatro.desktop.core.settings.RunProfileConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A `Finish` terminal action as the model wrote it, before any handle is
 * resolved. [clarificationChoiceSetHandle] is a provider-visible identifier
 * for a choice set; it is not an authority handle.
 */
data class FinishPayload(
    val status: FinishStatus,
    val answerMarkdown: String,
    val claimSupports: List<ClaimSupport>,
    val coverageStatement: CoverageStatement?,
    val clarificationChoiceSetHandle: String?,
    /**
     * The model's presentation labels. See [PresentationBlock].
     */
    val presentation: List<PresentationBlock> = emptyList(),
) {
    companion object {
        const val STATUS: String = "status"
        const val ANSWER: String = "answerMarkdown"
        const val COVERAGE: String = "coverageStatement"
        const val COVERAGE_STATE: String = "state"
        const val COVERAGE_REASON: String = "reason"
        const val COVERAGE_RUN_AUTHORITY: String = "runAuthorityItemIds"
        const val CHOICE_SET: String = "clarificationChoiceSetHandle"

        /** Provider input caps. */
        const val MAX_SPAN_HANDLES_PER_CLAIM: Int = 4
        const val MAX_AUTHORITY_ITEMS_PER_CLAIM: Int = 2
        const val MAX_COVERAGE_REASON_CHARS: Int = 300
        const val MAX_COVERAGE_RUN_AUTHORITY_IDS: Int = 16

        /**
         * Delimiter bytes granted per mapped claim on top of the profile's
         * final-answer byte limit.
         */
        const val CLAIM_DELIMITER_BYTES: Int = 17

        /**
         * The provider-facing byte allowance for the model-written
         * `answerMarkdown` component, including the delimiter-byte benefit
         * for every mapped claim.
         */
        fun answerAllowanceBytes(limits: RunProfileConfig): Int =
            limits.maxFinalAnswerBytes + limits.maxMappedClaims * CLAIM_DELIMITER_BYTES

        /**
         * UTF-8 size of [text] as a JSON string *value* (excluding its
         * quotes): an escaped control character occupies 6 bytes while the raw
         * byte is 1.
         */
        fun serializedBytes(text: String): Int =
            JsonPrimitive(text).toString().encodeToByteArray().size - 2

        /**
         * Provider-visible schema. The answer bound is the largest allowance
         * among the standard and deep-source profiles; each profile's own
         * allowance is enforced at decode. Presentation labels are offered
         * only when [labels] is set.
         */
        fun schema(profiles: AgentProfilesConfig, labels: Boolean = false): ToolSchema.Obj =
            ToolSchema.obj {
                // Status values are the enum names because read parses them back with valueOf.
                enum(STATUS, FinishStatus.entries.map { it.name })
                // The largest provider-facing allowance among the selectable
                // profiles.
                val widestAllowance = listOf(profiles.standard, profiles.deepSource)
                    .maxOf(FinishPayload::answerAllowanceBytes)
                // Every profile's allowance fits under this bound. The tighter per-profile limit
                // is checked only in decode.
                string(
                    ANSWER,
                    "The answer as plain safe Markdown. No claim delimiters or [S#] markers: " +
                        "Dordatro places citations",
                    maxLength = widestAllowance,
                    minLength = 1,
                )
                obj(COVERAGE) {
                    enum(COVERAGE_STATE, CoverageStatementState.entries.map(CoverageStatementState::wire))
                    string(COVERAGE_REASON, maxLength = MAX_COVERAGE_REASON_CHARS)
                    array(
                        COVERAGE_RUN_AUTHORITY,
                        ToolSchema.SHORT_ID,
                        maxItems = MAX_COVERAGE_RUN_AUTHORITY_IDS,
                    )
                    // Required because read matches the state with single, which throws on
                    // absence.
                    required(COVERAGE_STATE)
                }
                // Decode rejects this handle under any other status as CHOICE_SET_STATUS_MISMATCH.
                shortId(CHOICE_SET, "Only with NEEDS_INPUT")
                // When labels is off the field is left out of the schema, but read still passes
                // the raw object to PresentationWire.read.
                if (labels) {
                    array(
                        "presentation",
                        PresentationWire.schema.items,
                        PresentationWire.schema.description,
                        maxItems = 4,
                    )
                }
                // Both are dereferenced with !! in read.
                required(STATUS, ANSWER)
            }

        /**
         * Decodes the arguments of a `Finish` action and checks the answer
         * size and the choice-set/status pairing against [limits].
         */
        fun decode(arguments: ToolArguments, limits: RunProfileConfig): FinishDecode =
            read(arguments.raw).let { payload ->
                rejectionFor(payload, limits)
                    ?.let(FinishDecode::Invalid)
                    ?: FinishDecode.Valid(payload)
            }

        /**
         * The size check comes first, so an oversized answer that also carries a misplaced choice
         * set reports ANSWER_TOO_LARGE. Null means the payload is accepted.
         */
        private fun rejectionFor(
            payload: FinishPayload,
            limits: RunProfileConfig,
        ): FinishPayloadRejection? =
            when {
                serializedBytes(payload.answerMarkdown) > answerAllowanceBytes(limits) ->
                    FinishPayloadRejection.ANSWER_TOO_LARGE
                payload.clarificationChoiceSetHandle != null &&
                    payload.status != FinishStatus.NEEDS_INPUT ->
                    FinishPayloadRejection.CHOICE_SET_STATUS_MISMATCH
                else -> null
            }

        /**
         * Missing status or answer fails the !! with an exception, and an unknown status name
         * makes valueOf throw. A coverage object without a known state makes single throw. Claim
         * supports always start empty here.
         */
        private fun read(raw: JsonObject): FinishPayload =
            FinishPayload(
                status = FinishStatus.valueOf(text(raw, STATUS)!!),
                answerMarkdown = text(raw, ANSWER)!!,
                claimSupports = emptyList(),
                coverageStatement = raw[COVERAGE]?.jsonObject?.let { coverage ->
                    CoverageStatement(
                        CoverageStatementState.entries.single { it.wire == text(coverage, COVERAGE_STATE) },
                        text(coverage, COVERAGE_REASON),
                        texts(coverage, COVERAGE_RUN_AUTHORITY),
                    )
                },
                clarificationChoiceSetHandle = text(raw, CHOICE_SET),
                presentation = PresentationWire.read(raw),
            )

        /**
         * A value that is an object or array throws here rather than returning null.
         */
        private fun text(obj: JsonObject, name: String): String? =
            obj[name]?.jsonPrimitive?.content

        /**
         * An absent field gives an empty list.
         */
        private fun texts(obj: JsonObject, name: String): List<String> =
            obj[name]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
    }
}
