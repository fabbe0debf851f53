/*
 * Drives one agent run turn by turn: each pass asks the model for a turn, validates its tool
 * calls, runs the admitted calls together and writes the calls and their bounded observations into
 * a transcript the loop owns. Budget checks gate model turns, domain calls and observation bytes.
 * A bound, a stall in new evidence, a search streak, repeated calls or tripped progress guards can
 * force the next turn to be a finish turn. run returns once a finish or support-mapping call is
 * submitted; resume appends that call's result, queues follow-up turn kinds and runs the loop
 * again. Between turns, compaction and lightening rewrite the recorded observations and the
 * matching transcript entries in place.
 */
package com.dordatro.desktop.core.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.agent.ledger.utf8
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.agent.tools.ToolDescriptor
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.agent.tools.ToolSnapshot
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.ConservativeTokenEstimator
import com.dordatro.desktop.core.ai.agent.EngineRefusalDetail
import com.dordatro.desktop.core.ai.agent.FinishReason
import com.dordatro.desktop.core.ai.agent.ToolCall
import com.dordatro.desktop.core.ai.agent.ToolChoice
import com.dordatro.desktop.core.chat.LeafKind
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.logging.measured
import com.dordatro.desktop.core.product.ProductAuthorityFullException
import com.dordatro.desktop.core.settings.RunProfileConfig
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Only the four knowledge ids listed get a specific leaf kind; any other id, control tools and
 * unknown strings included, falls back to METADATA.
 */
fun defaultLeafKind(id: String): LeafKind = when (id) {
    "knowledge.inspect_structure" -> LeafKind.STRUCTURE
    "knowledge.read_source" -> LeafKind.RAW_READ
    "knowledge.expand_evidence" -> LeafKind.RAW_READ
    "knowledge.search" -> LeafKind.SEARCH_BRANCH
    else -> LeafKind.METADATA
}

/**
 * Index of the newest tool result, searched before the newest assistant message
 * when [skipNewestBatch] is set and before the end of the transcript otherwise.
 */
fun cacheMarkIndex(transcript: List<AgentMessage>, skipNewestBatch: Boolean): Int? {
    // With skipNewestBatch the scan stops before the last assistant message; if there is none,
    // indexOfLast gives -1 and the empty range yields null. Example: [User, Assistant, ToolResult,
    // Assistant, ToolResult] gives 2 when skipping and 4 otherwise.
    val endExclusive = if (skipNewestBatch) {
        transcript.indexOfLast { it is AgentMessage.Assistant }
    } else {
        transcript.size
    }
    return (endExclusive - 1 downTo 0).firstOrNull { transcript[it] is AgentMessage.ToolResult }
}

/**
 * One instance carries a single run's transcript, counters and forcing flags as plain fields
 * updated by the turn loop; the concurrent calls started by runAll reach only runOne, which reads
 * deps and calls hooks.
 */
internal class ReActLoop(internal val deps: LoopDependencies) {
    /**
     * Re-read from the budget profile on every access, so these limits follow the profile as it
     * stands at each use.
     */
    private val limits: RunProfileConfig get() = deps.budget.profile.limits

    /**
     * The validator is built once, so its per-turn call cap is the profile value at construction,
     * while echoable() re-reads it; argument restoration is wired in only when an egress exists.
     */
    private val validator = BatchValidator(
        snapshot = deps.snapshot,
        maxCallsPerTurn = limits.maxCallsPerTurn,
        restore = deps.egress?.let { e -> { tool, arguments -> restoredArguments(e, tool, arguments) } },
        lowerCounts = deps.clampCounts,
    )
    /**
     * The guards get a supplier rather than a value, so they also read the current limits.
     */
    private val guards = CallGuards { deps.budget.profile.limits }
    /**
     * The transcript sent to the model; compact() and lighten() rewrite its tool results in place,
     * and messages hands out copies.
     */
    private val transcript = ArrayList<AgentMessage>()
    /**
     * Observations rendered in the latest batch, handed to hooks and notes by deliver() when the
     * next admitted model turn starts.
     */
    private val undelivered = ArrayList<ObservationEnvelope>()
    /**
     * Observation records keyed by call id in insertion order; compaction, lightening, repeat
     * checks and liveLabels() all read them.
     */
    private val records = LinkedHashMap<String, ObservationRecord>()
    /**
     * Once the compactor asks for trimming this stays true for the rest of the run and goes into
     * every TurnSpec.
     */
    private var trimHistory = false
    /**
     * Tools whose observation passed the byte budget in render(); the exposure policy receives
     * them on each decision turn.
     */
    private val usedTools = LinkedHashSet<ToolId>()
    /**
     * Turn kinds queued by resume(); nextKind() drains them before any forced or ordinary turn.
     */
    private val queued = ArrayDeque<TurnKind>()
    /**
     * Count of admitted model turns; it rises only after admission, so build() labels the upcoming
     * turn ordinal + 1.
     */
    private var ordinal = 0
    /**
     * Never cleared once set, so every later turn without a queued kind becomes FINISH.
     */
    private var forceFinish = false
    /**
     * The first bound that forced finishing, attached to the FinishSubmitted; settleGuards() sets
     * NO_PROGRESS directly.
     */
    private var forcedBy: RunBound? = null
    /**
     * Never reset, so a second turn without calls anywhere in the run fails it.
     */
    private var nudged = false
    /**
     * Consecutive batches whose domain calls were all knowledge.search; control-only batches leave
     * it unchanged.
     */
    private var searchOnlyTurns = 0
    /**
     * Seeded with the seed labels, so passages already in the seed never count as fresh.
     */
    private val shownLabels = HashSet(deps.seedLabels)
    private var seedLightened = false
    /**
     * Null until the first batch settles; build() attaches progress only to decision turns once it
     * is set.
     */
    private var newPassagesLastBatch: Int? = null
    /**
     * Product authority ids already shown; an id counts as news only on first sight.
     */
    private val shownFacts = HashSet<String>()
    /**
     * Keys of the form tool|status|code, or tool|REFUSED|code for refusals; a key seen before is
     * not news.
     */
    private val shownOutcomes = HashSet<String>()
    /**
     * Batches in a row without news, compared with maxNoNewEvidenceTurns in settleEvidence().
     */
    private var noNewEvidenceTurns = 0
    /**
     * Descriptor handed over by resume() for mapping turns; null falls back to the snapshot's
     * map_supports entry.
     */
    private var mapTool: ToolDescriptor? = null
    /**
     * Set by run() for each turn and read by modelTurn(), build() and loopPass(); turnKind holds
     * the kind actually used and is reported through turnTimed.
     */
    private var turnTimings: StepTimings? = null
    private var turnKind: TurnKind? = null
    /**
     * Set in execute() before rendering and consumed later in the same batch.
     */
    private var repeatFinishing = false

    /** Restores the privacy placeholders in a restorable tool's arguments; null leaves them as parsed. */
    private fun restoredArguments(egress: AgentEgress, tool: ToolDescriptor, arguments: ToolArguments): ToolArguments? =
        if (tool.restoresArguments) egress.restoreArguments(tool.inputSchema, arguments, tool.maxArgumentBytes) else null

    /**
     * A copy, so callers cannot change the loop's transcript.
     */
    val messages: List<AgentMessage> get() = transcript.toList()

    val turns: Int get() = ordinal

    /**
     * The finishForced hook fires only on the first forcing and only when finish reasons are
     * enabled; forcedBy keeps the first non-null bound, so a later bound never replaces it.
     */
    private fun finishNext(reason: String, bound: RunBound? = null) {
        if (!forceFinish && deps.finishReasons) {
            deps.hooks.finishForced(reason, ordinal)
        }
        forceFinish = true
        if (bound != null) forcedBy = forcedBy ?: bound
    }

    // Runs turns until one submits a finish; each turn's timings are recorded even when the turn throws.
    suspend fun run(): FinishSubmitted {
        // Each pass is one model turn; the loop ends only by returning a submitted finish or by an
        // exception escaping loopPass().
        while (true) {
            // Without a parent no child is made and started stays null, so the finally block
            // records nothing.
            val timings = deps.timings?.child()
            turnTimings = timings
            turnKind = null
            val started = timings?.now()
            try {
                val submitted = loopPass()
                if (submitted != null) return submitted
            } finally {
                if (timings != null && started != null) {
                    deps.timings?.addAll(timings)
                    deps.timings?.detail(TURNS_DETAIL, 1L)
                    // Example: 2,500,000,000 ns elapsed gives a wall time of 2500 ms.
                    val wallMs = (timings.now() - started) / NANOS_PER_MILLI
                    deps.hooks.turnTimed(ordinal, turnKind, timings, wallMs)
                }
                turnTimings = null
            }
        }
    }

    companion object {
        const val ALREADY_ATTEMPTED = "ALREADY_ATTEMPTED"
        const val NOTE_REPEAT = "identical call already made in this run; change the call or finish"
        const val NOTE_REPEAT_FINISH =
            "identical call already made in this run; the next turn is the finish: answer from the evidence you have"
        const val DOMAIN_CALL_BUDGET_EXHAUSTED = "DOMAIN_CALL_BUDGET_EXHAUSTED"
        const val REASON_SEARCH_STREAK = "SEARCH_STREAK"
        const val REASON_EVIDENCE_STALLED = "EVIDENCE_STALLED"
        const val REASON_REPEATED_CALL = "REPEATED_CALL"
        const val REASON_OUTPUT_TRUNCATED = "OUTPUT_TRUNCATED"
        const val OBSERVATION_BUDGET_EXHAUSTED = "OBSERVATION_BUDGET_EXHAUSTED"
        const val ALREADY_SHOWN = "alreadyShown"
        const val NUDGE_TOOLS =
            "Protocol: call one or more tools, or call agent.finish_answer. Plain text is not an answer."
        const val NUDGE_FINISH = "Protocol: call agent.finish_answer now."
        const val NUDGE_MAP = "Protocol: call agent.map_supports now."
        private const val UNKNOWN_HANDLE = "UNKNOWN_HANDLE"
        private const val READ_TOOL = "knowledge.read_source"
        /**
         * Whole-value match for src_ or u_ with 1 to 6 digits, S with 1 to 4 digits, or h with 1
         * to 12 lowercase letters, digits or underscores; src_42 matches, src_1234567 does not.
         */
        private val MINTED_HANDLE = Regex("^(?:src_\\d{1,6}|u_\\d{1,6}|S\\d{1,4}|h[0-9a-z_]{1,12})$")
        const val STEP_COMPACT = "compact"
        const val STEP_ASSEMBLE = "assemble"
        const val STEP_ESTIMATE = "estimate"
        const val STEP_ADMIT = "admit"
        const val STEP_TURN_HOOKS = "turnHooks"
        const val STEP_PROVIDER_OTHER = "providerOther"
        const val STEP_SETTLE = "settle"
        const val STEP_VALIDATE = "validate"
        const val STEP_TOOLS = "tools"
        const val TURNS_DETAIL = "loopTurns"
        /**
         * Network and ambiguous failures back off RETRY_MILLIS; a rate limit without a retry-after
         * hint waits DEFAULT_RETRY_SECONDS times MILLIS_PER_SECOND, that is 2000 ms.
         */
        private const val RETRY_MILLIS = 500L
        private const val DEFAULT_RETRY_SECONDS = 2L
        private const val MILLIS_PER_SECOND = 1000L
        private const val NANOS_PER_MILLI = 1_000_000L
        const val LIMITED = "limited"
    }


    /**
     * Runs one model turn and acts on it, returning a submission only when a finish or mapping
     * call ends the loop; every other outcome updates the transcript and returns null so run()
     * takes another turn.
     */
    private suspend fun loopPass(): FinishSubmitted? {
        val startTimings = turnTimings
        val (kind, completed) = modelTurn(nextKind())
        return if (completed.finishReason == FinishReason.LENGTH) {
            // A cut mapping turn is submitted with empty arguments; any other cut turn is handled by truncated().
            if (kind == TurnKind.MAP_SUPPORTS) {
                deps.hooks.outputTruncated(kind, finishing = false, retried = false)
                FinishSubmitted(
                    ToolCall("map-cut-$ordinal", ControlTools.MAP_SUPPORTS.value, "{}"), ordinal,
                )
            } else {
                truncated(kind, completed)
                null
            }
        } else {
            // Finish-like turns accept only their finishing call, evidence-decision turns may not
            // finish, and mapping turns submit map_supports as their finishing call.
            val finishOnly = isFinishTurn(kind)
            val allowFinish = kind != TurnKind.EVIDENCE_DECISION
            val finishTool =
                if (kind == TurnKind.MAP_SUPPORTS) ControlTools.MAP_SUPPORTS else ControlTools.FINISH_ANSWER
            val batch = startTimings.measured(STEP_VALIDATE) {
                validator.validate(completed.toolCalls, finishOnly, allowFinish, finishTool.value)
            }
            if (completed.toolCalls.isNotEmpty() && completed.text.isNotEmpty()) {
                // Prose sent alongside tool calls is dropped; report its size.
                deps.hooks.proseDiscarded(completed.text.encodeToByteArray().size)
            }
            // The forcing bound is attached only when this finish was forced; a voluntary finish
            // carries null.
            when (batch) {
                is TurnBatch.Finish -> FinishSubmitted(
                    batch.call, ordinal, if (forceFinish) forcedBy else null,
                )

                TurnBatch.NoCalls -> {
                    noCalls(kind)
                    null
                }

                is TurnBatch.Rejected -> {
                    startTimings.measured(STEP_TOOLS) { reject(batch.calls, batch.code) }
                    null
                }

                is TurnBatch.Execute -> {
                    startTimings.measured(STEP_TOOLS) { execute(batch, kind == TurnKind.EVIDENCE_DECISION) }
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
        val replayed = if (finish.call.name == ControlTools.MAP_SUPPORTS.value) {
            finish.call.copy(arguments = "{}")
        } else {
            finish.call
        }
        // Replay the call so the result that follows answers an id the transcript contains.
        transcript += AgentMessage.Assistant(content = null, toolCalls = listOf(replayed))
        // The result is marked as an error unless a mapping turn is queued; then = [MAP_SUPPORTS]
        // gives isError false, [REVISED_FINISH] gives true.
        val input = then.contains(TurnKind.MAP_SUPPORTS)
        transcript += AgentMessage.ToolResult(finish.call.id, result, isError = !input)
        // Queued in the order the caller listed them.
        then.forEach { queued.addLast(it) }
        // A null tool clears any earlier mapping descriptor, so build() falls back to the
        // snapshot.
        mapTool = tool
        // run() starts a fresh turn loop over the same transcript and counters.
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


    /**
     * Prepares, admits, streams and settles one model call, returning the kind actually used,
     * which differs from requested when the reserve forces a finish. Compaction precedes building
     * so the request sees rewritten results, and ordinal rises only after admission succeeds.
     */
    private suspend fun modelTurn(requested: TurnKind): Pair<TurnKind, AgentModelEvent.Completed> {
        var kind = requested
        val timings = turnTimings
        turnKind = kind
        // Each step below is timed into the turn's StepTimings when timings are present.
        val compactStarted = timings?.now()
        try {
            compact(force = false)
        } finally {
            if (timings != null && compactStarted != null) {
                timings.add(STEP_COMPACT, timings.now() - compactStarted, 0L)
            }
        }
        var request = build(kind)
        val estimateStarted = timings?.now()
        var estimatedInputTokens =
            try {
                deps.estimator(request)
            } finally {
                if (timings != null && estimateStarted != null) {
                    timings.add(STEP_ESTIMATE, timings.now() - estimateStarted, 0L)
                }
            }
        val admitStarted = timings?.now()
        var check =
            try {
                // Admission weighs the estimated input and the output ceiling for this kind
                // against the run budget.
                deps.budget.admitModelTurn(kind, estimatedInputTokens, request.maxOutputTokens)
            } finally {
                if (timings != null && admitStarted != null) {
                    timings.add(STEP_ADMIT, timings.now() - admitStarted, 0L)
                }
            }
        // An input-ceiling overrun gets one forced compaction and rebuild before admission is re-checked.
        if (
            check is BudgetCheck.Exceeded &&
                check.bound == RunBound.PER_CALL_INPUT_TOKENS &&
                deps.compactor != null
        ) {
            val forcedCompactStarted = timings?.now()
            try {
                compact(force = true)
            } finally {
                if (timings != null && forcedCompactStarted != null) {
                    timings.add(STEP_COMPACT, timings.now() - forcedCompactStarted, 0L)
                }
            }
            request = build(kind)
            val reEstimateStarted = timings?.now()
            estimatedInputTokens =
                try {
                    deps.estimator(request)
                } finally {
                    if (timings != null && reEstimateStarted != null) {
                        timings.add(STEP_ESTIMATE, timings.now() - reEstimateStarted, 0L)
                    }
                }
            // The admission after a forced compaction is not timed, and its result falls through
            // to the reserve check below.
            check =
                deps.budget.admitModelTurn(kind, estimatedInputTokens, request.maxOutputTokens)
        }
        // A decision turn that would eat into the reserve is turned into the finishing turn.
        if (check is BudgetCheck.Exceeded && kind == TurnKind.DECISION && isReserveBound(check.bound)) {
            // If even the finalization reserve is exhausted, this throws before anything is
            // forced.
            deps.budget.admitFinalization().orThrow()
            finishNext(check.bound.name, check.bound)
            kind = TurnKind.FINISH
            turnKind = kind
            request = build(kind)
            val finishEstimateStarted = timings?.now()
            estimatedInputTokens =
                try {
                    deps.estimator(request)
                } finally {
                    if (timings != null && finishEstimateStarted != null) {
                        timings.add(STEP_ESTIMATE, timings.now() - finishEstimateStarted, 0L)
                    }
                }
            check =
                deps.budget.admitModelTurn(kind, estimatedInputTokens, request.maxOutputTokens)
        }
        // Throws when the final check still exceeds a bound, so no turn number is spent on a
        // refused turn.
        check.orThrow()
        ordinal += 1
        val hooksStarted = timings?.now()
        try {
            deps.hooks.turnStarted(ordinal, kind)
            // Delivery happens after admission, so observations are reported only for turns that
            // actually go to the model.
            if (undelivered.isNotEmpty()) {
                deliver()
            }
        } finally {
            if (timings != null && hooksStarted != null) {
                timings.add(STEP_TURN_HOOKS, timings.now() - hooksStarted, 0L)
            }
        }
        val start = deps.nanoTime()
        val streamStarted = timings?.now()
        // Time already booked to named steps before the stream, so steps recorded by the provider
        // during the stream can be told apart from unaccounted time.
        val inProvider = timings?.accountedNanos()
        val requestTimings = if (timings == null) request else request.copy(timings = timings)
        val completed = stream(requestTimings)
        // Stream time not accounted to any recorded step is booked as "providerOther".
        if (timings != null && streamStarted != null && inProvider != null) {
            // Example: a 900 ms stream during which 600 ms were recorded under named steps books
            // 300 ms as providerOther.
            val recorded = timings.accountedNanos() - inProvider
            timings.add(STEP_PROVIDER_OTHER, timings.now() - streamStarted - recorded)
        }
        // Wall time uses deps.nanoTime, so it is reported even when no step timings are kept.
        val durationMillis = (deps.nanoTime() - start) / NANOS_PER_MILLI
        val settleStarted = timings?.now()
        try {
            // Counts UTF-8 bytes of the text plus every tool call's raw argument string; 120 bytes
            // of text and two 40-byte argument strings give 200.
            val generated =
                completed.text.encodeToByteArray().size + completed.toolCalls.sumOf { utf8(it.arguments) }
            // Output cost is estimated from the generated text and tool-call arguments.
            val completionTokens =
                ConservativeTokenEstimator.tokensForBytes(
                    ConservativeTokenEstimator.ByteClasses(generated.toLong(), 0L),
                    request.binding.tokenizer,
                )
            // The provider's reported usage is settled alongside the estimate, and both go to
            // turnCompleted.
            deps.budget.completeModelTurn(completed.usage, completionTokens)
            deps.hooks.turnCompleted(
                ordinal,
                kind,
                estimatedInputTokens,
                completed.usage,
                completionTokens,
                durationMillis,
            )
        } finally {
            if (timings != null && settleStarted != null) {
                timings.add(STEP_SETTLE, timings.now() - settleStarted, 0L)
            }
        }
        return kind to completed
    }


    /** Deliver the pending observations and note the labels shown in full. */
    private suspend fun deliver() {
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
        // Cleared so each observation is delivered once.
        undelivered.clear()
    }

    /**
     * Lightening runs first, only in the light phase, only on unforced passes and only when the
     * notes report newly kept notes; compaction then needs a compactor and at least one record.
     */
    private fun compact(force: Boolean) {
        val lightPhase = deps.lightSteps()
        if (lightPhase && !force && deps.notes?.takeNoted() == true) lighten()
        val compactor = deps.compactor ?: return
        if (records.isEmpty()) return
        val result = compactor.compact(
            records = records.values.toList(),
            nextTurn = ordinal + 1,
            force = force,
            lightSteps = lightPhase,
        )
        // Trimming is sticky: a later result without the flag does not turn it off.
        if (result.trimHistory) trimHistory = true
        if (result.changed.isEmpty()) return
        // Changed records replace the old ones by call id, so later compaction and lightening
        // start from the compacted form.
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
        for ((id, record) in records.entries.toList()) {
            // Only records from earlier turns at level NONE are touched, so this turn's results
            // stay in full; a null from LightForms means the record has nothing to shorten.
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
                // Only the first tool result with this call id is rewritten.
                val at = transcript.indexOfFirst {
                    it is AgentMessage.ToolResult && it.callId == id
                }
                if (at >= 0) {
                    transcript[at] = (transcript[at] as AgentMessage.ToolResult).copy(content = content)
                }
                shortened.addAll(strip.shortened)
                // Example: a 9,000-byte record rendered lightly as 1,500 bytes frees 7,500.
                freedBytes += (record.content.utf8() - content.utf8()).toLong()
                results++
            }
        }
        // The seed is lightened at most once per run, against the kept notes at that moment.
        if (!seedLightened) {
            seedLightened = true
            shortened.addAll(deps.lightSeed(notes.kept.toSet()))
        }
        // When nothing was shortened, no notes, withdrawals or hook are issued, even if records
        // changed level.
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
        // An empty list results when the snapshot has no finish_answer entry.
        val finishTools = listOfNotNull(snapshot.entry(ControlTools.FINISH_ANSWER)?.descriptor)
        val (tools, choice) = when (kind) {
            // Decision turns expose what the exposure policy allows and require some call;
            // evidence-decision turns withhold finish_answer.
            TurnKind.DECISION -> exposed(emptySet()) to ToolChoice.Required
            TurnKind.EVIDENCE_DECISION ->
                exposed(setOf(ControlTools.FINISH_ANSWER)) to ToolChoice.Required
            // Finish-like kinds see only finish_answer and are forced to call it by name.
            TurnKind.FINISH,
            TurnKind.FORMAT_REPAIR,
            TurnKind.REVISED_FINISH,
            -> finishTools to ToolChoice.Function(ControlTools.FINISH_ANSWER.value)
            TurnKind.MAP_SUPPORTS -> {
                val map = mapTool ?: snapshot.entry(ControlTools.MAP_SUPPORTS)?.descriptor
                listOfNotNull(map) to ToolChoice.Function(ControlTools.MAP_SUPPORTS.value)
            }
            // error() throws IllegalStateException, so a VERIFIER kind reaching build() ends the
            // run.
            TurnKind.VERIFIER -> error("verifier batches run outside the decision loop (§15.6)")
        }
        val spec = TurnSpec(
            kind = kind,
            ordinal = ordinal + 1,
            transcript = markedTranscript(),
            tools = tools,
            toolChoice = choice,
            maxOutputTokens = deps.budget.maxOutputFor(kind),
            idempotencyKey = deps.idempotencyKeys(),
            trimHistory = trimHistory,
            progress = newPassagesLastBatch?.takeIf { kind == TurnKind.DECISION }?.let {
                TurnProgress(
                    passagesShown = shownLabels.size,
                    newPassagesLastBatch = it,
                    searchTurnsInARow = searchOnlyTurns,
                    searchTurnsAllowed = deps.focusedSearchTurns(),
                )
            },
        )
        // Assembly is timed when this turn records step timings.
        val timings = turnTimings
        val req = if (timings == null) {
            deps.requestFactory.build(spec)
        } else {
            val started = timings.now()
            try {
                deps.requestFactory.build(spec)
            } finally {
                timings.add(STEP_ASSEMBLE, timings.now() - started, 0L)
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
        if (!deps.cacheSteps) return transcript.toList()
        // In the light phase the newest batch is skipped, so the mark sits on an earlier result;
        // when no result qualifies the transcript goes unmarked.
        val mark = cacheMarkIndex(transcript, deps.lightSteps()) ?: return transcript.toList()
        deps.hooks.cacheMarkPlaced(turn = ordinal + 1, transcriptIndex = mark)
        // Only the marked entry is copied with cacheBreakpoint set; the stored transcript stays
        // unmarked.
        return transcript.mapIndexed { i, message ->
            if (i == mark) (message as AgentMessage.ToolResult).copy(cacheBreakpoint = true) else message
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


    /**
     * Streams one request with at most one retry: Completed is returned at once, while a failure,
     * or a stream ending without a terminal event, is retried only when replayDelay allows it and
     * the wait fits the remaining budget.
     */
    private suspend fun stream(request: AgentModelRequest): AgentModelEvent.Completed {
        var current = request
        var retried = false
        while (true) {
            var started = false
            var partialToolCall = false
            var terminal: AgentModelEvent? = null
            // Any Started, text or tool-call delta marks the attempt as started; a tool-call delta
            // also makes it non-replayable.
            deps.provider.stream(current).collect { event ->
                when (event) {
                    is AgentModelEvent.Started -> started = true
                    is AgentModelEvent.TextDelta -> started = true
                    is AgentModelEvent.ToolCallDelta -> {
                        started = true
                        partialToolCall = true
                    }
                    is AgentModelEvent.Completed, is AgentModelEvent.Failed -> terminal = event
                }
            }
            when (val end = terminal) {
                is AgentModelEvent.Completed -> return end
                else -> {
                    val failure = when (end) {
                        is AgentModelEvent.Failed -> end.error
                        else -> AIError.StreamInterrupted
                    }
                    val delay = replayDelay(failure, current, started, partialToolCall)
                    // Example: RateLimited with retryAfterSeconds 3 waits 3000 ms, but only if
                    // more than 3000 ms of budget remain; a failure after the retry is thrown.
                    val safeRetry = !retried && delay != null &&
                        delay < deps.budget.remainingMillis()
                    if (safeRetry) {
                        retried = true
                        if (needsFreshKey(failure, started)) {
                            // The first attempt may already have acted under the
                            // old key, so the retry carries a new one.
                            current = current.copy(
                                idempotencyKey = deps.idempotencyKeys(),
                            )
                        }
                        // delay is non-null here because safeRetry requires it.
                        deps.sleep(delay!!)
                    } else {
                        deps.hooks.providerFailed(failure)
                        throw providerException(failure)
                    }
                }
            }
        }
    }

    /** A retry needs a fresh idempotency key once the stream has started, or
     * when the provider answered with an HTTP status. */
    private fun needsFreshKey(failure: AIError, started: Boolean): Boolean =
        started || (
            failure is AIError.UnknownProviderFailure &&
                failure.httpStatus != null
        )

    /** Backoff for a retry, or null when the request must not be repeated.
     * Partial tool calls are never replayed. */
    private fun replayDelay(
        failure: AIError,
        request: AgentModelRequest,
        started: Boolean,
        partialToolCall: Boolean,
    ): Long? {
        if (partialToolCall) return null
        // Only the DORDATRO_AI route counts as safe for replaying ambiguous failures.
        val safe = when (request.binding.route) {
            AiRoute.DORDATRO_AI -> true
            else -> false
        }
        // Rate limits wait the server's hint, or 2000 ms without one, on any route, as long as no
        // partial tool call arrived.
        return when (failure) {
            is AIError.RateLimited ->
                (failure.retryAfterSeconds?.toLong() ?: DEFAULT_RETRY_SECONDS) * MILLIS_PER_SECOND
            // Before any event arrives, a network failure is retried on every route; after the
            // stream has started, only on DORDATRO_AI.
            AIError.NetworkUnavailable -> if (started && !safe) null else RETRY_MILLIS
            // These outcomes are ambiguous, so they are replayed only on DORDATRO_AI.
            AIError.Timeout, AIError.StreamInterrupted,
            is AIError.UnknownProviderFailure,
            -> if (safe) RETRY_MILLIS else null
            else -> null
        }
    }

    /**
     * Account limits and oversized input become limit exceptions carrying a RunBound; every other
     * error carries only an error code.
     */
    private fun providerException(error: AIError): AgentRunException = when (error) {
        is AIError.QuotaExhausted, is AIError.MemberCapExhausted,
        AIError.UsageOverrun,
        -> AgentLimitException(AgentErrorCode.AGENT_QUOTA_EXHAUSTED, RunBound.ACCOUNT_QUOTA, error)
        // The request or its tool payload is too large for the model's input.
        AIError.RequestTooLarge, AIError.ToolPayloadTooLarge ->
            AgentLimitException(AgentErrorCode.AGENT_CONTEXT_LIMIT, RunBound.PER_CALL_INPUT_TOKENS, error)
        // The model or provider cannot take tool definitions or tool messages.
        AIError.ModelToolUseUnsupported, AIError.ToolProtocolUnsupported ->
            AgentRunException(AgentErrorCode.AGENT_MODEL_TOOL_USE_UNSUPPORTED, providerError = error)
        // A malformed tool call from the model is reported as a malformed response, not a provider
        // failure.
        AIError.MalformedToolCall ->
            AgentRunException(AgentErrorCode.AGENT_MALFORMED_MODEL_RESPONSE, providerError = error)
        else -> AgentRunException(AgentErrorCode.AGENT_PROVIDER_FAILED, providerError = error)
    }

    /** A truncated turn is only recoverable when it cut off a finish call outside a finish turn. */
    private suspend fun truncated(kind: TurnKind, completed: AgentModelEvent.Completed) {
        // finishing means the cut-off calls include finish_answer.
        val finishing = ControlTools.FINISH_ANSWER.value in completed.truncatedCalls
        val recoverable = finishing && !isFinishTurn(kind)
        deps.hooks.outputTruncated(kind, finishing, recoverable)
        if (!recoverable) {
            throw AgentLimitException(AgentErrorCode.AGENT_CONTEXT_LIMIT, RunBound.OUTPUT_TOKENS)
        }
        // When a revised finish is already queued after an evidence-decision turn, nothing more is
        // forced.
        if (kind == TurnKind.EVIDENCE_DECISION && queued.firstOrNull() == TurnKind.REVISED_FINISH) return
        // Otherwise finishing must still fit the reserve; if it does not, this throws.
        deps.budget.admitFinalization().orThrow()
        finishNext(REASON_OUTPUT_TRUNCATED, RunBound.OUTPUT_TOKENS)
    }

    /** A turn without tool calls gets one protocol nudge; a second one fails the run. */
    private fun noCalls(kind: TurnKind) {
        if (nudged) {
            throw AgentRunException(AgentErrorCode.AGENT_MALFORMED_MODEL_RESPONSE)
        }
        nudged = true
        // MAP_SUPPORTS is checked first because isFinishTurn() also counts it as a finish turn.
        val nudge = when {
            kind == TurnKind.MAP_SUPPORTS -> NUDGE_MAP
            isFinishTurn(kind) -> NUDGE_FINISH
            else -> NUDGE_TOOLS
        }
        // The nudge is added as a user message; the model's own text from that turn is not kept in
        // the transcript.
        transcript.add(AgentMessage.User(nudge))
    }

    /**
     * Re-reads maxCallsPerTurn on each call; with a cap of 5, a batch of 7 calls echoes only the
     * first 5.
     */
    private fun echoable(calls: List<ToolCall>): List<ToolCall> =
        calls.take(limits.maxCallsPerTurn)

    /** Refuses a whole batch: echoes the calls and answers each with the refusal. */
    private suspend fun reject(calls: List<ToolCall>, code: String) {
        // The hook receives the full count even though only echoable calls enter the transcript.
        deps.hooks.batchRefused(code, calls.size)
        val echoed = echoable(calls)
        transcript.add(AgentMessage.Assistant(null, echoed))
        echoed.forEach {
            transcript.add(AgentMessage.ToolResult(it.id, refusal(it.name, code, null), true))
        }
        // A refused batch admits no passages.
        newPassagesLastBatch = 0
        // FINISH_REQUIRED forces the finish instead of counting a stalled batch; every other
        // refusal code counts as a batch without new evidence.
        if (code != "FINISH_REQUIRED") {
            settleEvidence(false)
        }
        if (code == "FINISH_REQUIRED") {
            finishNext("FINISH_REQUIRED")
        }
    }

    /**
     * Reports each refused plan of an Execute batch; execute() still echoes refusals as error
     * results.
     */
    private fun reportRefused(batch: TurnBatch.Execute) {
        for (refused in batch.plans.filterIsInstance<CallPlan.Refused>()) {
            // Only names that parse and are known to the snapshot are reported as tools.
            val tool = runCatching { ToolId(refused.call.name) }.getOrNull()
                ?.takeIf { deps.snapshot.entry(it) != null }
            deps.hooks.callRefused(tool, refused.code, EngineRefusalDetail.issuesForLog(refused.detail))
        }
    }

    /**
     * text enters the transcript, error marks a failed result, and envelope is set only for
     * observations that were actually recorded.
     */
    private class Rendered(val text: String, val error: Boolean, val envelope: ObservationEnvelope? = null)

    /**
     * Runs one validated batch: reads the guards, admits domain calls, runs the proceeding calls
     * together, echoes calls and results, then settles evidence, streak, repeat and guard state.
     * finalization is true on evidence-decision turns and skips the evidence, streak and
     * repeat-finish checks.
     */
    private suspend fun execute(batch: TurnBatch.Execute, finalization: Boolean) {
        /**
         * Plans sharing a run key collapse into one unique run, so duplicate calls in a batch run
         * once.
         */
        val uniqueRuns = batch.uniqueRuns
        reportRefused(batch)

        deps.hooks.beforeBatch(uniqueRuns.map { it.descriptor.id })

        // Guards are read once per unique call.
        val decisions = uniqueRuns.associate { it.key to readAgain(guards.before(it.key)) }
        // Only calls the guards let proceed run; control calls don't count against the domain budget.
        val runnable = uniqueRuns.filter { decisions[it.key] == GuardDecision.Proceed }
        val domainCalls = runnable.count { !it.descriptor.control }
        // A call spends a turn in one place only: the budget admits it, or it does not run at all.
        val admitted = deps.budget.admitDomainCalls(domainCalls, finalization)
        /**
         * When the budget refuses, the whole batch is refused, control calls included, and nothing
         * runs; the finish is forced before the refusal is echoed.
         */
        if (admitted is BudgetCheck.Exceeded) {
            finishNext("DOMAIN_TOOL_CALLS", RunBound.DOMAIN_TOOL_CALLS)
            reject(batch.plans.map { it.call }, DOMAIN_CALL_BUDGET_EXHAUSTED)
            return
        }

        // Domain calls the guards have already answered are repeats; outside finalization
        // they may finish the loop.
        val repeats = uniqueRuns.filter { !it.descriptor.control && decisions[it.key] is GuardDecision.AlreadyAttempted }
        for (plan in repeats) { deps.hooks.callRepeated(plan.descriptor.id) }
        /**
         * Computed before rendering because render() passes it into the repeat notes, which then
         * say the next turn is the finish.
         */
        repeatFinishing = !finalization && finishesOnRepeat(batch, repeats, decisions, domainCalls)
        deps.hooks.callsStarted(runnable.map {
            StartedCall(
                it.key,
                it.descriptor.id,
                it.arguments,
            )
        })
        // All admitted calls start together and are awaited together.
        // Results are keyed by run key. uniqueRuns makes each key appear once in the map.
        val results: Map<String, ObservationEnvelope> = runAll(runnable)

        // Only the calls echoable() keeps are echoed into the transcript, with their results.
        val echoed = echoable(batch.plans.map { it.call }).map { it.id }.toSet()
        val echoedPlans = batch.plans.filter { it.call.id in echoed }
        transcript += AgentMessage.Assistant(
            null,
            echoedPlans.map { it.call },
        )
        /**
         * Caches renderings by run key, so duplicate calls share one rendering and one
         * observation-budget charge.
         */
        val rendered = HashMap<String, Rendered>()
        var passesAdmitted = 0
        var evidenceAccepted = false
        for (plan in echoedPlans) {
            val item = when (plan) {
                is CallPlan.Refused -> Rendered(refusal(plan.call.name, plan.code, plan.detail), error = true)
                is CallPlan.Run -> rendered.getOrPut(plan.key) {
                    render(plan, decisions.getValue(plan.key), results[plan.key], finalization)
                }
            }
            // Only labels the model has not been shown yet count as fresh passages.
            val fresh = item.envelope?.admittedLabels?.count { shownLabels.add(it) } ?: 0
            item.envelope?.let {
                // Each echoed call id gets its own record even when duplicates share an envelope;
                // the record's turn is this turn's ordinal.
                records[plan.call.id] = ObservationRecord(plan.call.id, it, ordinal, item.text)
            }
            passesAdmitted += fresh
            if (isNews(plan, item.envelope, fresh)) evidenceAccepted = true
            transcript += AgentMessage.ToolResult(plan.call.id, item.text, item.error)
        }

        /**
         * Example: three results adding 2, 0 and 1 unseen labels give 3.
         */
        newPassagesLastBatch = passesAdmitted
        if (!finalization) {
            settleEvidence(evidenceAccepted)
        }
        /**
         * The repeat finish is forced only if nothing else forced a finish, and the flag is
         * cleared either way.
         */
        if (repeatFinishing) {
            repeatFinishing = false
            if (!forceFinish) {
                finishNext(REASON_REPEATED_CALL)
                deps.hooks.repeatFinish()
            }
        }
        if (!finalization) settleSearchStreak(echoedPlans)

        // Each distinct domain call settles its guard once, against the earlier result for repeats.
        val settled = HashSet<String>()
        for (plan in batch.plans.filterIsInstance<CallPlan.Run>()) {
            // Control calls and duplicate keys are skipped, so each domain run key settles once.
            if (plan.descriptor.control || !settled.add(plan.key)) continue
            val decision = decisions.getValue(plan.key)
            val repeated = decision as? GuardDecision.AlreadyAttempted
            // A repeat settles against its earlier envelope; a fresh call settles against its own
            // result, which getValue requires in results.
            val answer =
                repeated?.previous ?: results.getValue(plan.key)
            guards.after(plan.key, answer, decision is GuardDecision.AlreadyAttempted)
        }
        /**
         * Guards are checked after settling, so a trip caused by this batch forces the finish at
         * once.
         */
        settleGuards(finalization)

    }


    /**
     * Acts only when the guards tripped outside finalization and no finish is forced yet; forcedBy
     * is still null then, so the bound is set directly.
     */
    private suspend fun settleGuards(finalization: Boolean) {
        if (guards.tripped && !finalization && !forceFinish) {
            // No room left to finish the answer: stop the run outright.
            if (deps.budget.admitFinalization() is BudgetCheck.Exceeded) {
                throw AgentLimitException(AgentErrorCode.AGENT_NO_PROGRESS, RunBound.NO_PROGRESS)
            }
            finishNext("NO_PROGRESS")
            forcedBy = RunBound.NO_PROGRESS
            deps.hooks.progressGuardTripped()
        }
    }

    /**
     * A refusal is news only the first time its tool and code are seen.
     */
    private fun isNews(plan: CallPlan, envelope: ObservationEnvelope?, freshPassages: Int): Boolean =
        when (plan) {
            is CallPlan.Refused -> shownOutcomes.add("${plan.call.name}|REFUSED|${plan.code}")
            is CallPlan.Run -> {
                // showsSomethingNew() runs before the control check, so a control call's facts and
                // outcome are still marked as seen although it is never news itself.
                val news = envelope != null && showsSomethingNew(envelope)
                !plan.descriptor.control && (freshPassages > 0 || news)
            }
        }

    private fun showsSomethingNew(envelope: ObservationEnvelope): Boolean {
        // Every id is added; the count is only of ids not seen before.
        val facts = envelope.productAuthorityIds.count(shownFacts::add)
        // runCatching covers a code that is not a JSON primitive; a missing code becomes the text
        // null in the key, as in knowledge.search|OK|null.
        val code = runCatching { envelope.metadata["code"]?.jsonPrimitive?.content }.getOrNull()
        val outcome = shownOutcomes.add("${envelope.tool.value}|${envelope.status}|$code")
        return facts > 0 || outcome
    }

    /**
     * Example: with maxNoNewEvidenceTurns 2, two batches in a row without news force the finish,
     * but only once some label or fact has been shown; forcing does not reset the counter.
     */
    private fun settleEvidence(progressed: Boolean) {
        noNewEvidenceTurns = if (progressed) 0 else noNewEvidenceTurns + 1
        val inHand = shownLabels.isNotEmpty() || shownFacts.isNotEmpty()
        if (!forceFinish && inHand &&
            noNewEvidenceTurns >= limits.maxNoNewEvidenceTurns
        ) {
            finishNext(REASON_EVIDENCE_STALLED)
            deps.hooks.evidenceStalled(noNewEvidenceTurns)
        }
    }

    private fun settleSearchStreak(plans: List<CallPlan>) {
        val domain = plans.filterIsInstance<CallPlan.Run>().filterNot { it.descriptor.control }
        // A batch of only control calls or only refusals leaves the streak untouched.
        if (domain.isEmpty()) return
        searchOnlyTurns =
            if (domain.all { it.descriptor.id.value == "knowledge.search" }) searchOnlyTurns + 1
            else 0
        // A null allowance disables the check, though the streak is still counted.
        val allowed = deps.focusedSearchTurns() ?: return
        val inHand = shownLabels.isNotEmpty() || shownFacts.isNotEmpty()
        // Example: with an allowance of 3, the third search-only batch in a row forces the finish
        // once evidence is in hand.
        if (!forceFinish && inHand && allowed >= 1 && searchOnlyTurns >= allowed) {
            finishNext(REASON_SEARCH_STREAK)
        }
    }

    /**
     * A repeat may end the loop only when the feature is on, no finish is forced yet, evidence is
     * in hand, there is at least one repeat, no new domain call runs and nothing in the batch was
     * refused.
     */
    private fun finishesOnRepeat(
        batch: TurnBatch.Execute,
        repeats: List<CallPlan.Run>,
        decisions: Map<String, GuardDecision>,
        newDomainCalls: Int,
    ): Boolean {
        val inHand = shownLabels.isNotEmpty() || shownFacts.isNotEmpty()
        if (!deps.finishOnRepeatedCall || forceFinish || !inHand || repeats.isEmpty() ||
            newDomainCalls > 0
        ) {
            return false
        }
        if (batch.plans.any { it is CallPlan.Refused }) return false
        // Every repeat must point at an earlier result that is still shown in full.
        return repeats.all { plan ->
            val previous = (decisions[plan.key] as? GuardDecision.AlreadyAttempted)?.previous
            // A repeat whose earlier result was compacted or lightened does not qualify, because
            // that result is no longer shown in full.
            previous != null && records[previous.callId]?.level == CompactionLevel.NONE
        }
    }

    // A repeated call may run again when its earlier result was only lightly compacted.
    private fun readAgain(decision: GuardDecision): GuardDecision {
        val previous = (decision as? GuardDecision.AlreadyAttempted)?.previous ?: return decision
        val prior = records[previous.callId] ?: return decision
        // Light needs both the LIGHT level and at least one block actually in light form.
        val light =
            prior.level == CompactionLevel.LIGHT && prior.envelope.content.any { it.light }
        // Once the guards have tripped, a repeat keeps its earlier answer even when that answer is
        // light.
        return if (!light || guards.tripped) decision else GuardDecision.Proceed
    }

    /**
     * Turns one run's outcome into transcript text: repeats get an ALREADY_ATTEMPTED note, while
     * real results are bounded, stripped of repeated labels, charged to the observation budget and
     * queued for delivery.
     */
    private fun render(
        plan: CallPlan.Run,
        decision: GuardDecision,
        result: ObservationEnvelope?,
        finalization: Boolean
    ): Rendered {
        // A Proceed decision with no result is answered as a repeat with no earlier envelope, so
        // its status is ERROR.
        if (decision is GuardDecision.AlreadyAttempted || result == null) {
            val previous = (decision as? GuardDecision.AlreadyAttempted)?.previous
            return Rendered(alreadyAttempted(plan, previous, repeatFinishing), error = true)
        }
        val readBound =
            deps.readBoundBytes().takeIf { plan.descriptor.id.value == READ_TOOL }
        // Example: a search with a tool bound of 40,000, a search limit of 12,000 and a general
        // limit of 20,000 is bounded at 12,000; read_source uses the read bound instead of the
        // profile limits.
        val profileBound = when {
            plan.descriptor.id.value == "knowledge.search" ->
                minOf(limits.maxSearchObservationBytes, limits.maxObservationBytes)
            readBound != null -> readBound
            else -> limits.maxObservationBytes
        }
        val toolBound = plan.descriptor.outputBoundBytes
        val bound = minOf(toolBound, profileBound)
        // Search results whose blocks point at sources are bounded together with those sources.
        val addressed =
            plan.descriptor.id.value == "knowledge.search" && result.content.any { it.source != null }
        val ranked = ObservationEnvelope.withoutFollowed(result)
        val boundedRanked = if (addressed) boundedBesideAddress(ranked, bound)
        else ObservationRenderer.renderBounded(ranked, boundBytes = bound).envelope
        // When withoutFollowed returns the same instance there is nothing to re-add; otherwise
        // followed content goes back only while the rendering stays within the bound, and the hook
        // reports how much was followed and whether a limit was hit.
        val bounded = if (ranked === result) boundedRanked else {
            ObservationEnvelope.withFollowed(boundedRanked, result) { ObservationRenderer.render(it).utf8() <= bound }
                .also { deps.hooks.contentsFollowed(
                    it.metadata["followed"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    it.metadata.containsKey("followedLimited"),
                    seed = false,
                ) }
        }
        // A multi-block read that lost more blocks to bounding than it already omitted is marked
        // OBSERVATION_BOUND and its detail dropped.
        val cutRead = readBound != null && result.content.size > 1 &&
            bounded.omittedBlocks > result.omittedBlocks
        val safe = if (cutRead) {
            bounded.copy(metadata = JsonObject(bounded.metadata - "detail" + ("code" to JsonPrimitive("OBSERVATION_BOUND"))))
        } else bounded
        val capped = withoutRepeats(safe)
        val text = ObservationRenderer.render(capped)
        // Over budget, the rendered text is discarded: the call gets a refusal, a finish is
        // forced, and nothing is recorded, delivered or counted as a used tool.
        if (deps.budget.recordObservation(text.utf8(), finalization) is BudgetCheck.Exceeded) {
            finishNext("OBSERVATION_BYTES", bound = RunBound.OBSERVATION_BYTES)
            val refused = refusal(plan.call.name, OBSERVATION_BUDGET_EXHAUSTED, null)
            return Rendered(refused, error = true)
        }
        usedTools.add(plan.descriptor.id)
        undelivered += capped
        // Only OK and PARTIAL count as success; any other status marks the tool result as an
        // error.
        val failed = capped.status != ObservationStatus.OK && capped.status != ObservationStatus.PARTIAL
        return Rendered(text, error = failed, envelope = capped)
    }

    // Keeps as many passages as fit, together with the sources they point at.
    private fun boundedBesideAddress(result: ObservationEnvelope, bound: Int): ObservationEnvelope {
        // The starting count is how many passages fit the bound when sources are left out.
        var kept = ObservationRenderer.renderBounded(ObservationEnvelope.withoutAddress(result), boundBytes = bound)
            .envelope.content.size
        while (true) {
            val cut = if (kept >= result.content.size) result else ObservationEnvelope.droppingAfter(result, kept)
            val loaded = ObservationEnvelope.withSourcesOfKeptPassages(cut)
            // Each step drops one more passage and reattaches the sources of those kept; the size
            // check uses the profile's maxObservationBytes, and at zero kept passages the result
            // is returned as is. Example: if 6 of 10 passages fit without sources but are too
            // large with them, 5 are tried next.
            if (kept == 0 || ObservationRenderer.render(loaded).utf8() <= limits.maxObservationBytes) return loaded
            kept--
        }
    }

    // Empties search blocks whose labels are still visible from earlier turns.
    private fun withoutRepeats(envelope: ObservationEnvelope): ObservationEnvelope {
        // Only knowledge.search results are checked.
        if (envelope.tool.value != "knowledge.search") return envelope
        // Labels recorded earlier in this same batch already count as live, since execute()
        // records each result before rendering the next.
        val live = liveLabels()
        val repeats = envelope.content.count { it.label in live }
        if (repeats == 0) return envelope
        // Repeated blocks are flagged seen rather than removed, and alreadyShown records how many
        // there were.
        val content = envelope.content.map { block ->
            if (block.label !in live) block
            else block.copy(seen = true)
        }
        return envelope.copy(
            metadata = JsonObject(envelope.metadata + (ALREADY_SHOWN to JsonPrimitive(repeats))),
            content = content,
        )
    }


    private fun liveLabels(): Set<String> {
        // Seed labels stay live until the notes mark them light.
        val seed = deps.seedLabels.filterNot { deps.notes?.isLight(it) == true }
        // Records compacted to METADATA_ONLY or beyond no longer contribute labels, and seen or
        // light blocks are excluded too.
        val fromObservations = records.values
            .filter { it.level.rank < CompactionLevel.METADATA_ONLY.rank }
            .flatMap { record ->
                record.envelope.content
                    .filter { !it.seen && !it.light }
                    .mapNotNull { it.label }
            }
        return (seed + fromObservations).toSet()
    }

    /** Run one planned call under its leaf permit and timeout. */
    internal suspend fun runOne(plan: CallPlan.Run): ObservationEnvelope {
        val request = ToolCallRequest(
            callId = plan.call.id,
            tool = plan.descriptor.id,
            version = plan.descriptor.version,
            arguments = plan.arguments,
            snapshotReference = null,
        )
        // Example: a tool timeout of 30 s and a budget tool timeout of 10,000 ms bind at 10,000
        // ms; the permit wait and the call share this value.
        val binding = minOf(plan.descriptor.timeout.inWholeMilliseconds, deps.budget.toolTimeoutMillis())
        val started = deps.nanoTime()
        val envelope = try {
            // The permit is keyed by the tool's leaf kind and acquired with the same timeout as
            // the call.
            deps.permits.withPermit(
                kind = deps.leafKindOf(plan.descriptor.id),
                timeoutMillis = binding,
                block = { runWithTimeout(binding, plan, request) },
            )
        } catch (timeout: ToolTimeoutException) {
            ObservationEnvelope.error(request, "AGENT_TOOL_TIMEOUT")
        } catch (cancellation: TimeoutCancellationException) {
            ObservationEnvelope.error(request, "AGENT_TOOL_TIMEOUT")
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (limit: AgentRunException) {
            throw limit
        } catch (fullness: ProductAuthorityFullException) {
            // A full product authority store ends the run as a run-state limit.
            throw AgentLimitException(
                AgentErrorCode.AGENT_RUN_STATE_LIMIT, RunBound.RUN_STATE_BYTES)
        } catch (argument: ToolArgumentException) {
            // A bad argument costs this one call, not the whole run.
            ObservationEnvelope.error(request, "AGENT_TOOL_ARGUMENT_INVALID")
        } catch (failure: RuntimeException) {
            // ANY throw from a leaf body is a contained tool fault, not a run-ending crash
            ObservationEnvelope.error(request, "AGENT_TOOL_FAILED")
        }
        // Record the arguments the planner limited under the "limited" metadata key.
        val projected = if (plan.arguments.limited.isEmpty()) {
            envelope
        } else {
            // Each limited argument becomes a JSON primitive under the limited key, added to
            // whatever metadata the tool returned.
            envelope.copy(metadata = JsonObject(envelope.metadata + (LIMITED to JsonObject(plan.arguments.limited.mapValues { entry ->
                JsonPrimitive(entry.value)
            }))))
        }
        // runCatching covers a code that is not a JSON primitive.
        val code =
            runCatching { projected.metadata["code"]?.jsonPrimitive?.content }.getOrNull()
        val duration = (deps.nanoTime() - started) / NANOS_PER_MILLI
        // Report unknown handles, with whether they were minted-shaped and, if enabled, their kinds.
        if (code == UNKNOWN_HANDLE) {
            deps.hooks.unknownHandle(
                plan.descriptor.id,
                handlesAreShaped(plan),
                if (deps.handleKinds) HandleKind.of(handleValues(plan)) else null,
            )
        } else if (deps.handleKinds) {
            // A read_source that succeeded reports the kind of handle its `source` argument was.
            val resolved = deps.hooks
            if (plan.descriptor.id.value == READ_TOOL &&
                (projected.status == ObservationStatus.OK ||
                    projected.status == ObservationStatus.PARTIAL)) {
                val kind = plan.arguments.string("source")?.let { HandleKind.of(listOf(it)) }
                // Only UNIT and LABEL handle kinds are reported for a resolved source.
                if (kind == "UNIT" || kind == "LABEL") resolved.passageSourceResolved(plan.descriptor.id, kind)
            }
        }

        // Completion is reported for timeouts and contained tool failures too, since those return
        // envelopes instead of throwing.
        deps.hooks.callCompleted(
            plan.descriptor.id, plan.descriptor.version, projected.status, duration, code,
            plan.key, projected.admittedLabels,
        )
        return projected
    }

    /** True when there is at least one handle value and every one of them is minted-shaped. */
    private fun handlesAreShaped(plan: CallPlan.Run): Boolean {
        val candidates = handleValues(plan)
        // Example: [src_12, S3] is shaped, [src_12, doc] is not, and an empty list is not.
        return candidates.isNotEmpty() && candidates.all { MINTED_HANDLE.matches(it) }
    }

    /** Every handle-marked argument value, scalar and array. */
    private fun handleValues(plan: CallPlan.Run): List<String> {
        return plan.descriptor.inputSchema.properties.flatMap { (name, schema) ->
            when {
                // A scalar handle string contributes its value when present; an array of handle
                // strings contributes all its items.
                schema is ToolSchema.Str && schema.handle -> listOfNotNull(plan.arguments.string(name))
                schema is ToolSchema.Arr && (schema.items as? ToolSchema.Str)?.handle == true ->
                    plan.arguments.strings(name).orEmpty()
                else -> emptyList()
            }
        }
    }

    /**
     * Example: refusal("knowledge.search", "DOMAIN_CALL_BUDGET_EXHAUSTED", null) gives
     * {"tool":"knowledge.search","status":"ERROR","code":"DOMAIN_CALL_BUDGET_EXHAUSTED"}.
     */
    private fun refusal(tool: String, code: String, detail: String?): String = buildJsonObject {
        put("tool", tool)
        put("status", "ERROR")
        put("code", code)
        if (detail != null) put("detail", detail)
    }.toString()


    /**
     * Builds the JSON observation returned when an identical call is proposed again in this run.
     */
    private fun alreadyAttempted(
        plan: CallPlan.Run,
        previous: ObservationEnvelope?,
        finishing: Boolean,
    ): String =
        buildJsonObject {
            put("tool", plan.descriptor.id.value)
            // Status repeats the earlier outcome, or ERROR when there is none, and labels list
            // what the earlier call admitted.
            put("status", previous?.status?.name ?: "ERROR")
            put("code", ALREADY_ATTEMPTED)
            put("labels", JsonArray((previous?.admittedLabels ?: emptyList()).map(::JsonPrimitive)))
            put(
                "note",
                if (finishing) {
                    NOTE_REPEAT_FINISH
                } else {
                    NOTE_REPEAT
                },
            )
        }.toString()

    /**
     * MAP_SUPPORTS counts as a finish turn here, so its batch is validated finish-only.
     */
    private fun isFinishTurn(turnKind: TurnKind): Boolean =
        turnKind == TurnKind.FINISH || turnKind == TurnKind.FORMAT_REPAIR ||
            turnKind == TurnKind.REVISED_FINISH || turnKind == TurnKind.MAP_SUPPORTS

    /**
     * Only these bounds turn a decision turn into a finish in modelTurn(); any other exceeded
     * bound ends the run.
     */
    private fun isReserveBound(runBound: RunBound): Boolean =
        runBound == RunBound.MODEL_TURNS || runBound == RunBound.OUTPUT_TOKENS ||
            runBound == RunBound.INPUT_TOKENS || runBound == RunBound.WALL_CLOCK


    /**
     * UTF-8 byte length of a raw tool-call argument string, used in the generated-output count.
     */
    private fun utf8(text: String): Int = text.encodeToByteArray().size
}
