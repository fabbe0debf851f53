/*
 * Defines the callbacks through which the agent loop reports turns, tool-call batches, refusals,
 * truncation, compaction and provider failures. Every method has an empty default body, so an
 * implementation overrides only the events it cares about, and NONE drops all of them. The
 * suspending hooks can be called only from a coroutine, while the plain ones can also be called
 * from ordinary code.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.AgentUsage
import com.dordatro.desktop.core.logging.StepTimings

/**
 * Optional callbacks the agent loop reports its progress through. Every hook
 * defaults to doing nothing, so an implementation overrides only what it needs;
 * [NONE] ignores every event.
 */
interface LoopHooks {
    /**
     * Unlike turnStarted and turnCompleted, kind is nullable here, so a timing report can arrive
     * without a turn kind.
     */
    fun turnTimed(ordinal: Int, kind: TurnKind?, timings: StepTimings, wallMillis: Long) {}

    suspend fun turnStarted(ordinal: Int, kind: TurnKind) {}

    suspend fun beforeBatch(tools: List<ToolId>) {}

    suspend fun callsStarted(calls: List<StartedCall>) {}

    /**
     * key and admitted default to an empty string and an empty list, so callers can pass only the
     * first five arguments.
     */
    suspend fun callCompleted(
        tool: ToolId,
        version: Int,
        status: ObservationStatus,
        durationMillis: Long,
        code: String?,
        key: String = "",
        admitted: List<String> = emptyList(),
    ) {}

    /**
     * A durationMillis of 0 may mean only that the caller left out the argument, since 0 is its
     * default.
     */
    suspend fun turnCompleted(
        ordinal: Int,
        kind: TurnKind,
        estimatedInputTokens: Long,
        usage: AgentUsage?,
        outputEstimateTokens: Long,
        // Wall-clock duration of the turn.
        durationMillis: Long = 0L,
    ) {}

    suspend fun progressGuardTripped() {}

    suspend fun delivered(envelopes: List<ObservationEnvelope>) {}

    suspend fun batchRefused(code: String, calls: Int) {}

    fun callRefused(tool: ToolId?, code: String, issues: String?) {}

    fun proseDiscarded(bytes: Int) {}

    suspend fun outputTruncated(kind: TurnKind, finishing: Boolean, retried: Boolean) {}

    fun evidenceStalled(turns: Int) {}

    fun compacted(freedBytes: Long) {}

    fun cacheMarkPlaced(turn: Int, transcriptIndex: Int) {}

    fun wentLight(results: Int, kept: Int, shortened: Int, freedBytes: Long) {}

    fun providerFailed(error: AIError) {}

    fun callRepeated(tool: ToolId) {}

    fun unknownHandle(tool: ToolId, handleShaped: Boolean, kind: String? = null) {}

    fun passageSourceResolved(tool: ToolId, kind: String) {}

    fun contentsFollowed(followed: Int, limited: Boolean, seed: Boolean) {}

    fun repeatFinish() {}

    fun finishForced(reason: String, afterTurn: Int) {}

    companion object {
        /** Hooks that ignore every event. */
        val NONE: LoopHooks = object : LoopHooks {}
    }
}
