package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReActLoop(
    private val modelAccess: ModelAccess,
    private val registry: AgentRegistry,
    private val admission: AdmissionGate,
    private val egress: AgentEgress,
    private val ledger: Ledger,
    private val trace: AgentTrace,
    private val wrapNonce: () -> String = { newSecureHex(bytes = 8) },
    private val ledgerRoot: String = "",
) {
    private class Rendered(
        val text: String,
        val error: Boolean,
        val envelope: ObservationEnvelope? = null,
    )

    /**
     * Builds the JSON observation returned when an identical call is proposed again in this run.
     */
    private fun alreadyAttempted(
        plan: CallPlan.Run,
        previous: ObservationEnvelope?,
        finishing: Boolean,
    ): String =
        buildJsonObject {
            put("tool", plan.descriptor.id)
            /**
             * With no earlier envelope the repeat is reported as ERROR rather than copying a
             * status.
             */
            put("status", previous?.status?.name ?: "ERROR")
            put("code", "ALREADY_ATTEMPTED")
            /**
             * Carries the earlier call's admitted labels forward, or an empty array when there is
             * none.
             */
            put("labels", JsonArray((previous?.admittedLabels ?: emptyList()).map(::JsonPrimitive)))
            put(
                "note",
                if (finishing) {
                    "identical call already made in this run; the next turn is the finish: answer " +
                        "from the evidence you have"
                } else {
                    "identical call already made in this run; change the call or finish"
                },
            )
        }.toString()

    // FORMAT_REPAIR, REVISED_FINISH and MAP_SUPPORTS count as finishing along with FINISH.
    private fun isFinishTurn(turnKind: TurnKind): Boolean =
        turnKind == TurnKind.FINISH || turnKind == TurnKind.FORMAT_REPAIR ||
            turnKind == TurnKind.REVISED_FINISH || turnKind == TurnKind.MAP_SUPPORTS

    private fun isReserveBound(runBound: RunBound): Boolean =
        runBound == RunBound.MODEL_TURNS || runBound == RunBound.OUTPUT_TOKENS ||
            runBound == RunBound.INPUT_TOKENS || runBound == RunBound.WALL_CLOCK

    // Counts UTF-8 bytes, not chars: "é" has length 1 but gives 2 here, and an emoji that is one
    // surrogate pair gives 4.
    private fun utf8(text: String): Int = text.encodeToByteArray().size

    companion object
}
