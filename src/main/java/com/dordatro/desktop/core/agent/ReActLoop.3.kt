package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.FinishReason
import com.dordatro.desktop.core.ai.agent.ToolCall
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.logging.measured

internal class ReActLoop internal constructor(private val deps: LoopDependencies) {

    private val validator = BatchValidator(deps.ledger, deps.registry)

    // ----- Per-run state ------------------------------------------------------------------------

    private val transcript = ArrayList<AgentMessage>()
    private val queued = ArrayDeque<TurnKind>()

    private var ordinal = 0
    private var forceFinish = false
    private var forcedBy: RunBound? = null

    /** The tool handed to the last [resume]. */
    private var mapTool: ToolDescriptor? = null

    /** Timings that the validate and tools steps of a turn are measured into, when set. */
    private var turnTimings: StepTimings? = null

    private suspend fun loopPass(): FinishSubmitted? {
        // Read once, before the model turn, so that the validate and tools steps of this pass are
        // measured into the timings that were set when the pass began.
        val startTimings = turnTimings
        val (kind, completed) = modelTurn(nextKind())
        return if (completed.finishReason == FinishReason.LENGTH) {
            // A cut mapping turn is submitted with empty arguments; any other cut turn is handled by truncated().
            if (kind == TurnKind.MAP_SUPPORTS) {
                deps.hooks.outputTruncated(kind, emulated = false, draftLost = false)
                // The id carries the ordinal, so cut mapping calls from different ordinals get
                // distinct ids.
                FinishSubmitted(
                    ToolCall("map-cut-$ordinal", ControlTools.MAP_SUPPORTS, "{}"), ordinal,
                )
            } else {
                truncated(kind, completed)
                null
            }
        } else {
            val finishOnly = isFinishTurn(kind)
            // An evidence-decision turn may not finish; every other kind may.
            val allowFinish = kind != TurnKind.EVIDENCE_DECISION
            val finishTool =
                if (kind == TurnKind.MAP_SUPPORTS) ControlTools.MAP_SUPPORTS else ControlTools.FINISH_ANSWER
            val batch = startTimings.measured("validate") {
                validator.validate(completed.toolCalls, finishOnly, allowFinish, finishTool)
            }
            if (completed.toolCalls.isNotEmpty() && completed.text.isNotEmpty()) {
                // Prose sent alongside tool calls is dropped; report its size.
                deps.hooks.proseDiscarded(completed.text.encodeToByteArray().size)
            }
            // The bound that forced the finish is reported only while a finish is being forced.
            when (batch) {
                is TurnBatch.Finish -> FinishSubmitted(
                    batch.call, ordinal, if (forceFinish) forcedBy else null,
                )

                TurnBatch.NoCalls -> {
                    noCalls(kind)
                    null
                }

                is TurnBatch.Rejected -> {
                    startTimings.measured("tools") { reject(batch.calls, batch.code) }
                    null
                }

                is TurnBatch.Execute -> {
                    startTimings.measured("tools") { execute(batch, kind == TurnKind.EVIDENCE_DECISION) }
                    null
                }
            }
        }
    }

    /**
     * Appends the submitted call and its [result] to the transcript, queues the turns in [then]
     * and runs the loop again.
     */
    suspend fun resume(
        finish: FinishSubmitted,
        result: String,
        then: Array<TurnKind>,
        tool: ToolDescriptor? = null,
    ): FinishSubmitted? {
        // A map_supports call is replayed with empty arguments.
        val replayed = if (finish.call.name == ControlTools.MAP_SUPPORTS) {
            // Only the replayed copy loses its arguments. Its id is unchanged, so the result at
            // the next step still answers it.
            finish.call.copy(arguments = "{}")
        } else {
            finish.call
        }
        // Replay the call so the result that follows answers an id the transcript contains.
        transcript += AgentMessage.Assistant(content = null, toolCalls = listOf(replayed))
        val input = then.contains(TurnKind.MAP_SUPPORTS)
        // The result is flagged as an error unless a MAP_SUPPORTS turn is queued in then.
        transcript += AgentMessage.ToolResult(finish.call.id, result, isError = !input)
        // Queued in the order the caller listed them.
        then.forEach { queued.addLast(it) }
        // This is replaced on every resume, and cleared when no tool is given.
        mapTool = tool
        return run()
    }

    /**
     * What the next model call is for: the first queued turn, else FINISH when a finish is forced,
     * else DECISION.
     */
    private fun nextKind(): TurnKind =
        if (queued.isNotEmpty()) queued.removeFirst()
        else if (forceFinish) TurnKind.FINISH
        else TurnKind.DECISION
}
