/*
 * Broadcasts every loop event to a fixed list of hook implementations, so the agent loop can hold
 * a single LoopHooks while several listeners observe it. Each override passes its arguments
 * unchanged to each element of the list via forEach, in list order, and returns Unit. The list is
 * used as given: an empty list makes every event a no-op, and a hook listed twice hears each event
 * twice.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.AgentUsage
import com.dordatro.desktop.core.logging.StepTimings

/**
 * Fans one [LoopHooks] surface out to several implementations, in the
 * order given.
 */
class CompositeLoopHooks(private val hooks: List<LoopHooks>) : LoopHooks {
    /**
     * Because forEach is inline, each suspending hook call runs in turn inside this suspend
     * function. A later hook starts only after the earlier one returns, so a slow hook delays the
     * rest and the caller.
     */
    override suspend fun turnStarted(ordinal: Int, kind: TurnKind) =
        hooks.forEach { it.turnStarted(ordinal, kind) }

    override suspend fun beforeBatch(tools: List<ToolId>) =
        hooks.forEach { it.beforeBatch(tools) }

    override suspend fun callsStarted(calls: List<StartedCall>) =
        hooks.forEach { it.callsStarted(calls) }

    override suspend fun batchRefused(code: String, calls: Int) =
        hooks.forEach { it.batchRefused(code, calls) }

    override suspend fun outputTruncated(kind: TurnKind, finishing: Boolean, retried: Boolean) =
        hooks.forEach { it.outputTruncated(kind, finishing, retried) }

    /**
     * All seven arguments go through in the same positions. There is no catch here, so an
     * exception thrown by one hook ends the loop, and the hooks after it do not see this call.
     */
    override suspend fun callCompleted(
        tool: ToolId,
        version: Int,
        status: ObservationStatus,
        durationMillis: Long,
        code: String?,
        key: String,
        admitted: List<String>,
    ) = hooks.forEach { it.callCompleted(tool, version, status, durationMillis, code, key, admitted) }

    override suspend fun turnCompleted(
        ordinal: Int,
        kind: TurnKind,
        estimatedInputTokens: Long,
        usage: AgentUsage?,
        outputEstimateTokens: Long,
        durationMillis: Long,
    ) = hooks.forEach { it.turnCompleted(ordinal, kind, estimatedInputTokens, usage, outputEstimateTokens, durationMillis) }

    override suspend fun progressGuardTripped() = hooks.forEach { it.progressGuardTripped() }

    override suspend fun delivered(envelopes: List<ObservationEnvelope>) =
        hooks.forEach { it.delivered(envelopes) }

    /**
     * From here on the overrides are plain functions, so they can be invoked outside a coroutine,
     * and each hook's matching method must also be non-suspending.
     */
    override fun callRefused(tool: ToolId?, code: String, issues: String?) =
        hooks.forEach { it.callRefused(tool, code, issues) }

    override fun proseDiscarded(bytes: Int) =
        hooks.forEach { it.proseDiscarded(bytes) }

    override fun compacted(freedBytes: Long) =
        hooks.forEach { it.compacted(freedBytes) }

    override fun cacheMarkPlaced(turn: Int, transcriptIndex: Int) =
        hooks.forEach { it.cacheMarkPlaced(turn, transcriptIndex) }

    override fun wentLight(results: Int, kept: Int, shortened: Int, freedBytes: Long) =
        hooks.forEach { it.wentLight(results, kept, shortened, freedBytes) }

    override fun evidenceStalled(turns: Int) =
        hooks.forEach { it.evidenceStalled(turns) }

    override fun providerFailed(error: AIError) =
        hooks.forEach { it.providerFailed(error) }

    /**
     * A null kind is forwarded as null, with no filtering at this level.
     */
    override fun turnTimed(ordinal: Int, kind: TurnKind?, timings: StepTimings, wallMillis: Long) =
        hooks.forEach { it.turnTimed(ordinal, kind, timings, wallMillis) }

    override fun callRepeated(tool: ToolId) =
        hooks.forEach { it.callRepeated(tool) }

    override fun unknownHandle(tool: ToolId, handleShaped: Boolean, kind: String?) =
        hooks.forEach { it.unknownHandle(tool, handleShaped, kind) }

    override fun passageSourceResolved(tool: ToolId, kind: String) =
        hooks.forEach { it.passageSourceResolved(tool, kind) }

    override fun contentsFollowed(followed: Int, limited: Boolean, seed: Boolean) =
        hooks.forEach { it.contentsFollowed(followed, limited, seed) }

    override fun repeatFinish() =
        hooks.forEach { it.repeatFinish() }

    /**
     * The reason text and turn number reach each hook unchanged, in list order like every other
     * event.
     */
    override fun finishForced(reason: String, afterTurn: Int) =
        hooks.forEach { it.finishForced(reason, afterTurn) }
}
