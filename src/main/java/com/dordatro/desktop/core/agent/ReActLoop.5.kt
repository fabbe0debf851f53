package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.ToolChoice
import com.dordatro.desktop.core.logging.StepTimings

class ReActLoop(
    private val deps: LoopDependencies,
) {
    private val transcript = ArrayList<AgentMessage>()
    /** Executed since the last observation batch. */
    private val undelivered = ArrayList<ObservationEnvelope>()
    /** Card id (call id) → recorded observation, for compaction. */
    private val records = LinkedHashMap<String, ObservationRecord>()

    private var trimHistory = false
    private val usedTools = LinkedHashSet<ToolId>()
    private var ordinal = 0
    /** Consecutive search-only turns, reported in the turn progress. */
    private var searchOnlyTurns = 0
    /** Source labels already shown; their count is reported in the turn progress. */
    private val shownLabels = HashSet<String>()
    private var seedLightened = false
    private var newPassagesLastBatch: Int? = null
    private var mapTool: ToolDescriptor? = null
    private var turnTimings: StepTimings? = null

    /** Deliver the pending observations and note the labels shown in full. */
    private suspend fun deliver() {
        // This passes a copy, because the pending list is cleared below.
        deps.hooks.delivered(undelivered.toList())
        deps.notes?.let { notes ->
            // `seen` and light blocks are already light; only the labels of
            // blocks delivered in full are noted.
            val delivered = undelivered.flatMap { it.content }
                .filter { !it.seen && !it.light }
                .mapNotNull { it.label }
            notes.delivered(delivered)
            deps.withdraw(notes.lightNow)
        }
        undelivered.clear()
    }

    private fun compact(force: Boolean) {
        val lightPhase = deps.lightSteps()
        // takeNoted() runs only in the light phase on an unforced pass, because the && chain stops
        // short. Lightening therefore happens before the compactor sees the records.
        if (lightPhase && !force && deps.notes?.takeNoted() == true) lighten()
        val compactor = deps.compactor ?: return
        if (records.isEmpty()) return
        val result = compactor.compact(
            records = records.values.toList(),
            nextTurn = ordinal + 1,
            force = force,
            lightPhase = lightPhase,
        )
        // trimHistory only ever turns on here and is never cleared.
        if (result.trimHistory) trimHistory = true
        if (result.changed.isEmpty()) return
        // Records are updated first so that they match the rewritten transcript.
        records.putAll(result.changed)
        // Rewrite the matching tool results in place.
        for (i in transcript.indices) {
            val message = transcript[i] as? AgentMessage.ToolResult ?: continue
            val updated = result.changed[message.callId] ?: continue
            transcript[i] = message.copy(content = updated.content)
        }
        deps.hooks.compacted(result.freedBytes)
    }

    /**
     * Turns uncompacted observations recorded on earlier turns into their
     * light form, rewriting the records and the transcript in place; the
     * first pass also lightens the seed.
     */
    private fun lighten() {
        val notes = deps.notes ?: return
        val shortened = ArrayList<String>()
        var results = 0
        var freedBytes = 0L
        // This iterates a copy of the entries because records are replaced inside the loop.
        for ((id, record) in records.entries.toList()) {
            // Only records from earlier turns that are still uncompacted are lightened.
            // Observations from the current turn stay full.
            if (record.turn < ordinal && record.level == CompactionLevel.NONE) {
                val strip = LightForms.lighten(
                    record.envelope,
                    { it in notes.kept },
                    deps.lightHitText,
                ) ?: continue
                val content = ObservationRenderer.render(strip.envelope)
                records[id] = record.copy(
                    envelope = strip.envelope,
                    content = content,
                    level = CompactionLevel.LIGHT,
                )
                val at = transcript.indexOfFirst {
                    it is AgentMessage.ToolResult && it.callId == id
                }
                if (at >= 0) {
                    transcript[at] = (transcript[at] as AgentMessage.ToolResult).copy(content = content)
                }
                shortened.addAll(strip.shortened)
                // A result whose utf8() size goes from 1200 to 300 adds 900 freed bytes.
                freedBytes += (record.content.utf8() - content.utf8()).toLong()
                results++
            }
        }
        // The seed is lightened once per loop, even when no record was lightened. The flag is set
        // before the empty check below.
        if (!seedLightened) {
            seedLightened = true
            shortened.addAll(deps.lightSeed(notes.kept.toSet()))
        }
        if (shortened.isEmpty()) return
        notes.wentLight(shortened)
        deps.withdraw(shortened)
        deps.hooks.wentLight(results, notes.kept.size, shortened.size, freedBytes)
    }

    /**
     * Assembles the model request for the next turn: the marked transcript,
     * the tools exposed for [kind] and the tool choice it forces.
     */
    private suspend fun build(kind: TurnKind): AgentModelRequest {
        val snapshot = deps.snapshot
        val finishTools = listOfNotNull(snapshot.entry(ControlTools.FINISH_ANSWER)?.descriptor)
        val (tools, choice) = when (kind) {
            TurnKind.DECISION -> exposed(emptySet()) to ToolChoice.Required
            // Finishing is withheld, so this turn cannot end with an answer.
            TurnKind.EVIDENCE_DECISION ->
                exposed(setOf(ControlTools.FINISH_ANSWER)) to ToolChoice.Required
            TurnKind.FINISH,
            TurnKind.FORMAT_REPAIR,
            TurnKind.REVISED_FINISH,
            -> finishTools to ToolChoice.Function(ControlTools.FINISH_ANSWER)
            TurnKind.MAP_SUPPORTS -> {
                // A stored map descriptor takes precedence over the snapshot's.
                val map = mapTool ?: snapshot.entry(ControlTools.MAP_SUPPORTS)?.descriptor
                listOfNotNull(map) to ToolChoice.Function(ControlTools.MAP_SUPPORTS)
            }
            // This throws IllegalStateException if reached.
            TurnKind.VERIFIER -> error("verifier batches run outside the decision loop (§15.6)")
        }
        val spec = TurnSpec(
            kind = kind,
            turn = ordinal + 1,
            transcript = markedTranscript(),
            tools = tools,
            toolChoice = choice,
            maxOutputTokens = deps.budget.maxOutputFor(kind),
            idempotencyKey = deps.idempotencyKeys(),
            trimHistory = trimHistory,
            progress = newPassagesLastBatch?.takeIf { kind == TurnKind.DECISION }?.let {
                TurnProgress(
                    knownSources = shownLabels.size,
                    newPassagesLastBatch = it,
                    searchOnlyStreak = searchOnlyTurns,
                    focusedTurns = deps.focusedSearchTurns(),
                )
            },
        )
        // Assembly is timed when this turn records step timings.
        val timings = turnTimings
        val req = if (timings == null) {
            deps.requestFactory.build(spec)
        } else {
            val started = timings.now()
            // The finally block records the assembly time even when building throws.
            try {
                deps.requestFactory.build(spec)
            } finally {
                timings.add("assemble", timings.now() - started, 0L)
            }
        }
        // The egress may substitute the request; null keeps it as assembled.
        return deps.egress?.outbound(req, turnTimings) ?: req
    }

    /**
     * The transcript with one tool result marked as the cache breakpoint,
     * when cache steps are on and a mark position exists.
     */
    private fun markedTranscript(): List<AgentMessage> {
        // A copy keeps the request separate from the live transcript.
        if (!deps.cacheSteps) return transcript.toList()
        val mark = cacheMarkIndex(transcript, deps.lightSteps()) ?: return transcript.toList()
        deps.hooks.cacheMarkPlaced(turn = ordinal + 1, index = mark)
        return transcript.mapIndexed { i, message ->
            if (i == mark) (message as AgentMessage.ToolResult).copy(cacheControl = true) else message
        }
    }

    /**
     * Tools exposed on a decision turn, never including [excluded], the
     * verification and support-mapping controls or the currently hidden tools.
     */
    private fun exposed(excluded: Set<ToolId>): List<ToolDescriptor> {
        return deps.exposure.expose(
            deps.snapshot,
            deps.requestText,
            usedTools,
            excluded + ControlTools.SUBMIT_VERIFICATION + ControlTools.MAP_SUPPORTS + deps.hiddenTools(),
        ).tools
    }

}
