/*
 * Turns the agent loop's hook callbacks and the direct calls made during a run into structured log
 * events tagged with the run id, while keeping running totals for the run's cost summary. Every
 * logged event except the final one goes through emit, which counts events under the instance lock
 * and silently drops them once maxEvents is reached, warning once. Counters, the turn list, the
 * planning summary and the pending section sizes are shared state guarded by the same monitor, so
 * hooks may arrive from different threads. context stores the next call's section sizes for the
 * following turnStarted to log. finished reads summary and the planning snapshot and logs one
 * aggregate record that bypasses the cap.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.finalize.AnswerShape
import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.ToolId
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.AgentUsage
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.logging.StepTimings
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * maxEvents bounds only the events that go through emit; the finished record and the truncation
 * warning are not counted against it.
 */
class AgentDiagnostics(
    private val logger: Logger,
    private val runId: String,
    private val maxEvents: Int,
) : LoopHooks {
    /**
     * Number of events actually handed to the logger through emit; it stops rising once it equals
     * maxEvents.
     */
    private var events = 0
    /**
     * Flips to true on the first dropped event and never resets, so the warning is logged once and
     * finished can report eventsTruncated.
     */
    private var truncated = false
    /**
     * One entry per completed model call, in completion order; summary derives the turn count and
     * token totals from it.
     */
    private val turns = mutableListOf<TurnCost>()
    /**
     * Bytes of prose the loop threw away, fed by proseDiscarded, which logs no event of its own.
     */
    private var discardedBytes = 0L
    private var freedBytes = 0L
    /**
     * schemaBytes through seedBytes sum each prepared context's section sizes across all generate
     * calls of the run, not just the latest one.
     */
    private var schemaBytes = 0L
    private var findingsBytes = 0L
    private var historyBytes = 0L
    private var seedBytes = 0L
    /**
     * Every completed tool call, whatever its tool or status; failedToolCalls is the subset whose
     * status is in FAILED_STATUSES.
     */
    private var toolCalls = 0
    private var failedToolCalls = 0
    /**
     * Observation envelopes handed back to the model, counted per envelope rather than per
     * delivery call.
     */
    private var delivered = 0
    // Search and read call counts, reported when the run finishes.
    private var searchCalls = 0
    private var readCalls = 0
    /**
     * Set at most once per call to planning and read only by finished; when it stays null the
     * planning fields are left out of the final record.
     */
    private var planning: RunPlanningSummary? = null

    // The prepared assembly of the NEXT generate call, mirrored into the per-turn
    // sections event when the loop signals the call starts.
    private var pendingSections: ContextDiagnostics? = null

    // Per-document kept counts, comma-joined; empty until set.
    private var kept = ""

    /**
     * Returns a copy taken under the lock, so callers can iterate it while turns keep being added.
     */
    val turnCosts: List<TurnCost> get() = synchronized(this) { turns.toList() }

    /**
     * The registry fingerprint is cut to its first FINGERPRINT_CHARS characters; a shorter string
     * is logged whole. Null catalogRevision or model are passed through as null fields.
     */
    fun runStarted(
        profile: RunProfileKind,
        mode: RequestModeDecision,
        registryFingerprint: String,
        route: String,
        catalogRevision: Long?,
        promptVersion: Int,
        model: String? = null,
    ) = emit(
        "agent_run_started",
        "profile" to profile.name,
        "mode" to mode.mode.name,
        "rulesVersion" to mode.rulesVersion,
        "registry" to registryFingerprint.take(FINGERPRINT_CHARS),
        "route" to route,
        "catalogRevision" to catalogRevision,
        "promptVersion" to promptVersion,
        "model" to model,
    )

    // One turn-plan record, logged field by field.
    fun turnPlan(record: TurnPlanRecord) = emit(
        "agent_turn_plan",
        "mode" to record.mode,
        "outcome" to record.outcome,
        "bypass" to record.bypass,
        "fallback" to record.fallback,
        "rejection" to record.rejection,
        "kind" to record.kind,
        "retrieval" to record.retrieval,
        "depth" to record.depth,
        "deterministicDepth" to record.deterministicDepth,
        "parts" to record.parts,
        "priorTurnRefs" to record.priorTurnRefs,
        "sourceRefs" to record.sourceRefs,
        "locations" to record.locations,
        "unresolvedMaterial" to record.unresolvedMaterial,
        "reuse" to record.reuse,
        "prefetch" to record.prefetch,
        "speculative" to record.speculative,
        "upgrade" to record.upgrade,
        "forceReview" to record.forceReview,
        "circuit" to record.circuit,
        "digestChars" to record.digestChars,
        "digestOmissions" to record.digestOmissions,
        "plannerInputTokens" to record.plannerInputTokens,
        "plannerCachedTokens" to record.plannerCachedTokens,
        "plannerOutputTokens" to record.plannerOutputTokens,
        "planningMs" to record.planningMs,
        "schemaVersion" to record.schemaVersion,
        "promptVersion" to record.promptVersion,
        "route" to record.route,
        "plannerModel" to record.plannerModel,
    )

    /**
     * A later call replaces the earlier summary; only the value present when finished runs is
     * logged.
     */
    fun planning(summary: RunPlanningSummary) = synchronized(this) { planning = summary }

    fun priorEvidence(
        result: String,
        spans: Int,
        bytes: Int,
    ) = emit(
        "agent_prior_evidence",
        "result" to result,
        "spans" to spans,
        "bytes" to bytes,
    )

    /**
     * Adds this assembly's section sizes to the run totals and parks it as pendingSections,
     * replacing any earlier assembly that no turn has picked up yet. The capped event is logged
     * only when at least one of the three truncation flags is set; historyDropped rides along but
     * never triggers it by itself.
     */
    fun context(diagnostics: ContextDiagnostics) =
        synchronized(this) {
            schemaBytes += diagnostics.schemaBytes
            findingsBytes += diagnostics.findingsBytes
            historyBytes += diagnostics.historyBytes
            seedBytes += diagnostics.seedBytes
            pendingSections = diagnostics
            if (diagnostics.findingsTruncated || diagnostics.runtimeTruncated || diagnostics.runtimeOverCap) {
                // emit is called while the monitor is already held; Kotlin's synchronized uses
                // reentrant JVM monitors, so the nested lock in emit does not block.
                emit(
                    "agent_context_capped",
                    "findingsTruncated" to diagnostics.findingsTruncated,
                    "runtimeTruncated" to diagnostics.runtimeTruncated,
                    "runtimeOverCap" to diagnostics.runtimeOverCap,
                    "historyDropped" to diagnostics.historyDropped,
                )
            }
            // Makes the lambda, and so context itself, return Unit whether or not the if branch
            // ran.
            Unit
        }

    // The evidence-stall bound tripped; only the turn count is logged.
    override fun evidenceStalled(turns: Int) = emit("agent_evidence_stalled", "turns" to turns)

    fun stateChanged(state: RunState) = emit("agent_run_state", "state" to state.name)

    override suspend fun turnStarted(
        ordinal: Int,
        kind: TurnKind,
    ) {
        // Logged before the pending sections are taken, so it is counted against the cap first and
        // the sections event may be the one dropped when the cap is hit.
        emit("agent_turn_started", "ordinal" to ordinal, "kind" to kind.name)
        // The pending section sizes ride the first turn that starts after them,
        // as their own event, and are then cleared.
        val sections =
            synchronized(this) {
                // Reading and clearing happen in one locked step, so two turns starting together
                // cannot both log the same sections; when nothing is pending the method returns
                // after the started event.
                pendingSections.also { pendingSections = null }
            } ?: return
        // The two optional fields are spread in only when non-null, so a null historyExcerpted
        // leaves that key out of the event instead of logging it as null.
        emit(
            "agent_turn_sections",
            "ordinal" to ordinal,
            "kind" to kind.name,
            "systemBytes" to sections.systemBytes,
            "runtimeBytes" to sections.runtimeBytes,
            "requestBytes" to sections.requestBytes,
            "schemaBytes" to sections.schemaBytes,
            "historyBytes" to sections.historyBytes,
            "seedBytes" to sections.seedBytes,
            "transcriptBytes" to sections.transcriptBytes,
            "findingsBytes" to sections.findingsBytes,
            *
                listOfNotNull(
                    sections.historyExcerpted?.let { "historyExcerpted" to it },
                    sections.latestAnswerWhole?.let { "latestAnswerWhole" to it },
                ).toTypedArray(),
        )
    }

    override suspend fun turnCompleted(
        ordinal: Int,
        kind: TurnKind,
        estimatedInputTokens: Long,
        usage: AgentUsage?,
        outputEstimateTokens: Long,
        durationMillis: Long,
    ) {
        // The TurnCost arguments are positional, so their order must keep matching the
        // constructor; summary reads them back as reported and estimated token counts.
        synchronized(this) {
            turns.add(
                TurnCost(
                    ordinal,
                    kind,
                    estimatedInputTokens,
                    usage?.promptTokens,
                    usage?.cachedPromptTokens,
                    usage?.completionTokens,
                    outputEstimateTokens,
                ),
            )
        }
        // outputEstimateTokens is kept in the TurnCost only and does not appear on this event; a
        // null usage logs all three reported counts as null.
        emit(
            "agent_turn_completed",
            "ordinal" to ordinal,
            "kind" to kind.name,
            "estimatedInputTokens" to estimatedInputTokens,
            "promptTokens" to usage?.promptTokens,
            "cachedPromptTokens" to usage?.cachedPromptTokens,
            "completionTokens" to usage?.completionTokens,
            // How long this model call took.
            "durationMillis" to durationMillis,
        )
    }

    // The no-progress guard tripped; nothing about its contents is logged.
    override suspend fun progressGuardTripped() = emit("agent_progress_guard_tripped")

    override suspend fun callCompleted(
        tool: ToolId,
        version: Int,
        status: ObservationStatus,
        durationMillis: Long,
        code: String?,
        key: String,
        admitted: List<String>,
    ) {
        // A call counts as failed only for ERROR, UNAVAILABLE or DENIED; any other status counts
        // as a plain tool call.
        val failed = status in FAILED_STATUSES
        synchronized(this) {
            toolCalls += 1
            if (failed) failedToolCalls += 1
            // Tool ids are matched as exact strings; a tool other than search or read raises only
            // toolCalls.
            when (tool.value) {
                SEARCH_TOOL -> searchCalls += 1
                READ_TOOL -> readCalls += 1
            }
        }
        emit(
            "agent_tool_completed",
            "tool" to tool.value,
            "version" to version,
            "status" to status.name,
            "durationMs" to durationMillis,
            // Logged only when it has the shape of a closed code.
            "code" to code?.takeIf { it.matches(CODE_SHAPE) },
        )
    }

    /**
     * Counts are taken before the per-envelope search-time events, so deliveries still count even
     * if those events are dropped by the cap.
     */
    override suspend fun delivered(envelopes: List<ObservationEnvelope>) {
        // Failures were already counted in callCompleted; this counts deliveries.
        synchronized(this) { delivered += envelopes.size }
        for (env in envelopes) searchTime(env)
    }

    // One event per delivered search/list observation carrying time metadata:
    // code-shaped enum tokens only, and inRange as a size bucket, not the count.
    private fun searchTime(env: ObservationEnvelope) {
        // Only search and list-sources observations can carry the time summary; read observations
        // and other tools return here.
        if (env.tool.value != SEARCH_TOOL && env.tool.value != LIST_TOOL) return
        // A missing time entry, or one that is not a JSON object, means no event at all for this
        // envelope.
        val time = env.metadata["time"] as? JsonObject ?: return
        // The count must be a primitive whose text parses as an Int; anything else logs inRange as
        // null. For example "37" becomes 37 and is logged as "11-100".
        val inRange =
            (time["documentsInRange"] as? JsonPrimitive)
                ?.content?.toIntOrNull()
        // Each token field is filtered through searchTimeEnum, so free text in the metadata is
        // logged as null rather than copied into the log.
        emit(
            "agent_search_time",
            "tool" to env.tool.value,
            "applied" to searchTimeEnum(time, "applied"),
            "basis" to searchTimeEnum(time, "basis"),
            "recency" to searchTimeEnum(time, "recency"),
            "form" to searchTimeEnum(time, "form"),
            "inRange" to inRange?.let(::sizeBucket),
            "status" to env.status.name,
        )
    }

    // Ordered size label instead of an exact count.
    private fun sizeBucket(count: Int): String =
        when {
            // Buckets by the first matching branch: 10 gives "2-10", 11 gives "11-100", 100 still
            // gives "11-100", and 101 gives "100+".
            count == 0 -> "0"
            count == 1 -> "1"
            count <= SMALL_BUCKET -> "2-10"
            count <= MEDIUM_BUCKET -> "11-100"
            else -> "100+"
        }

    override suspend fun batchRefused(
        code: String,
        calls: Int,
    ) = emit(
        "agent_batch_refused",
        "code" to code,
        "calls" to calls,
    )

    /**
     * A refusal with no tool is logged under UNKNOWN_TOOL instead of a null tool field.
     */
    override fun callRefused(
        tool: ToolId?,
        code: String,
        issues: String?,
    ) = emit(
        "agent_call_refused",
        "tool" to (tool?.value ?: UNKNOWN_TOOL),
        "code" to code,
        "issues" to issues,
    )

    override suspend fun outputTruncated(
        kind: TurnKind,
        finishing: Boolean,
        retried: Boolean,
    ) = emit(
        "agent_turn_truncated",
        "kind" to kind.name,
        "finishing" to finishing,
        "retried" to retried,
    )

    // Discarded prose is tallied separately from compaction's freed bytes.
    override fun proseDiscarded(bytes: Int) =
        synchronized(this) {
            discardedBytes += bytes
        }

    /**
     * The parameter shadows the field of the same name, so the qualified name is needed to add to
     * the run total rather than to the argument.
     */
    override fun compacted(freedBytes: Long) {
        synchronized(this) { this.freedBytes += freedBytes }
        emit("agent_compacted", "freedBytes" to freedBytes)
    }

    /**
     * Only the error's code is logged, not the error itself.
     */
    override fun providerFailed(error: AIError) = emit("agent_provider_failed", "errorCode" to error.code)

    override fun wentLight(
        results: Int,
        kept: Int,
        shortened: Int,
        freedBytes: Long,
    ) = emit(
        "agent_went_light",
        "results" to results,
        "kept" to kept,
        "shortened" to shortened,
        "freedBytes" to freedBytes,
    )

    override fun cacheMarkPlaced(
        turn: Int,
        transcriptIndex: Int,
    ) = emit(
        "agent_cache_mark",
        "turn" to turn,
        "transcriptIndex" to transcriptIndex,
    )

    override fun callRepeated(tool: ToolId) = emit("agent_tool_repeated", "tool" to tool.value)

    override fun unknownHandle(
        tool: ToolId,
        handleShaped: Boolean,
        kind: String?,
    ) = if (kind == null) {
        // Tool and shape flag; the kind is added only when one is known.
        emit("agent_unknown_handle", "tool" to tool.value, "handleShaped" to handleShaped)
    } else {
        emit("agent_unknown_handle", "tool" to tool.value, "handleShaped" to handleShaped, "kind" to kind)
    }

    // One event per document card built: whether it was shown, its verdict,
    // byte and section counts, and the kept field once it has been set.
    fun documentCard(
        shown: Boolean,
        verdict: String,
        bytes: Int,
        sections: Int,
    ) = emit(
        "agent_document_card",
        "shown" to shown,
        "verdict" to verdict,
        "bytes" to bytes,
        "sections" to sections,
        *keptField(),
    )

    // Stored for the kept field of later document events.
    fun keptByDocument(counts: List<Int>) {
        // Replaces any earlier value; an empty list joins to an empty string, which keeps the kept
        // field absent. For example counts 3, 0, 5 are stored as "3,0,5".
        kept = counts.joinToString(",")
    }

    // Absent field, never a fabricated zero, before any counts were stored.
    private fun keptField(): Array<Pair<String, Any?>> = if (kept.isEmpty()) emptyArray() else arrayOf("kept" to kept)

    // Named-document reconciliation: counts only.
    fun namedDocuments(
        names: Int,
        titled: Int,
        found: Int,
    ) = emit(
        "agent_named_documents",
        "names" to names,
        "titled" to titled,
        "found" to found,
    )

    // Whether top documents were shown and how many bytes they took, counts
    // only; `kept` as on the card event.
    fun topDocuments(
        documents: Int,
        bytes: Int,
        matched: Int = 0,
    ) = emit(
        "agent_top_documents",
        "shown" to (documents > 0),
        "documents" to documents,
        "bytes" to bytes,
        "matched" to matched,
        *keptField(),
    )

    // A whole-document delivery: counts and the verdict only.
    fun wholeDocument(
        shown: Boolean,
        verdict: String,
        bytes: Int,
        textBytes: Int,
        units: Int,
    ) = emit(
        "agent_whole_document",
        "shown" to shown,
        "verdict" to verdict,
        "bytes" to bytes,
        "textBytes" to textBytes,
        "units" to units,
        *keptField(),
    )

    // Contents-following rounds: how many were followed, whether a limit
    // stopped one, and whether a follow was the seed.
    override fun contentsFollowed(
        followed: Int,
        limited: Boolean,
        seed: Boolean,
    ) = emit(
        "agent_contents_followed",
        "followed" to followed,
        "limited" to limited,
        "seed" to seed,
    )

    // Which tool and kind resolved the passage source.
    override fun passageSourceResolved(
        tool: ToolId,
        kind: String,
    ) = emit(
        "agent_passage_source_resolved",
        "tool" to tool.value,
        "kind" to kind,
    )

    /**
     * Carries only the run id; the event name alone records that a repeated finish happened.
     */
    override fun repeatFinish() = emit("agent_repeat_finish")

    /**
     * afterTurn is logged as given; no turn count is read from the recorded turns.
     */
    override fun finishForced(
        reason: String,
        afterTurn: Int,
    ) = emit(
        "agent_finish_forced",
        "reason" to reason,
        "afterTurn" to afterTurn,
    )

    // The step timings of run preparation, one event.
    fun prepared(timings: StepTimings) = emit("agent_run_prepared", *timings.fields())

    // The per-turn timing frame: wall-clock total next to the accounted
    // step timings, with the unaccounted remainder in milliseconds.
    override fun turnTimed(
        ordinal: Int,
        kind: TurnKind?,
        timings: StepTimings,
        wallMillis: Long,
    ) = emit(
        "agent_turn_timing",
        "ordinal" to ordinal,
        "kind" to kind?.name,
        "wallMs" to wallMillis,
        "unaccountedMs" to wallMillis - timings.accountedNanos() / 1_000_000L,
        *timings.fields(),
    )

    // One finalization gate result: stage, code and disposition only.
    fun finalizeGate(
        stage: String,
        code: String,
        disposition: String,
    ) = emit(
        "agent_finalize_gate",
        "stage" to stage,
        "code" to code,
        "disposition" to disposition,
    )

    // One finish-repair event; `paths` is logged only when given.
    fun finishRepair(
        stage: String,
        codes: List<String>,
        issues: Int,
        disposition: String,
        paths: List<String>? = null,
    ) = if (paths == null) {
        // Codes are joined with a vertical bar, so an empty list logs an empty string rather than
        // omitting the field.
        emit(
            "agent_finish_repair",
            "stage" to stage,
            "codes" to codes.joinToString("|"),
            "issues" to issues,
            "disposition" to disposition,
        )
    } else {
        // Paths use the same bar separator as codes; an empty but non-null list still logs the
        // field, as an empty string.
        emit(
            "agent_finish_repair",
            "stage" to stage,
            "codes" to codes.joinToString("|"),
            "issues" to issues,
            "disposition" to disposition,
            "paths" to paths.joinToString("|"),
        )
    }

    // The bounded shape descriptor of an answer at one stage — counts,
    // never the answer's text.
    fun answerShape(
        stage: String,
        shape: AnswerShape,
    ) = emit(
        "agent_answer_shape",
        "stage" to stage,
        "chars" to shape.chars,
        "lineBreaks" to shape.lineBreaks,
        "midLineBlockMarkers" to shape.midLineBlockMarkers,
        "runIds" to shape.runIds,
        "placeholders" to shape.placeholders,
    )

    // One support-map reply's outcome: asked, mapped and non-factual counts,
    // and the reason when the reply was unusable.
    fun supportMapReply(
        attempt: Int,
        asked: Int,
        mapped: Int,
        nonFactual: Int,
        unusable: String? = null,
    ) = emit(
        "agent_support_map",
        "attempt" to attempt,
        "asked" to asked,
        "mapped" to mapped,
        "nonFactual" to nonFactual,
        "unusable" to unusable,
    )

    // One verifier reply's coverage against its batch: assigned versus judged,
    // the missing count and distinct missing types, extras and errors.
    fun verifierReply(
        batchId: String,
        attempt: Int,
        reason: String?,
        assigned: Int,
        judged: Int,
        missingTypes: List<String>,
        extra: Int,
        errors: String? = null,
    ) = emit(
        "agent_verifier_reply",
        "batch" to batchId,
        "attempt" to attempt,
        "reason" to reason,
        "assigned" to assigned,
        "judged" to judged,
        "missing" to missingTypes.size,
        "missingTypes" to missingTypes.distinct().joinToString(","),
        "extra" to extra,
        "errors" to errors,
    )

    // The run's single aggregate cost record. check = some(CHECKED)=true,
    // some(other)=false, none=absent. Carries the summary's fields and the budget
    // snapshot's byte totals and elapsed time. Emitted via forceEmit, never the
    // cap-bounded emit, so it survives truncation.
    fun finished(
        terminal: RunTerminal,
        budget: RunBudgetSnapshot,
        check: AnswerCheck? = null,
    ): RunCostSummary {
        // The summary and the planning snapshot are taken under separate lock holds, so a turn
        // completing between them can make generationCalls differ from summary.turns.
        val summary = summary()
        val planSnapshot =
            synchronized(this) {
                // generationCalls is the number of recorded turns, read together with the search
                // and read tallies in one locked step.
                planning?.let { plan -> plan to Triple(turns.size, searchCalls, readCalls) }
            }
        // Built as a list so it can be spread into the record, leaving every planning key absent
        // rather than null when no summary was stored.
        val planningFields: List<Pair<String, Any?>> =
            if (planSnapshot != null) {
                val (plan, counts) = planSnapshot
                listOf(
                    "turnClass" to plan.turnClass,
                    "plannerCalls" to plan.plannerCalls,
                    "generationCalls" to counts.first,
                    "searchCalls" to counts.second,
                    "readCalls" to counts.third,
                    "discardedSeeds" to plan.discardedSeeds,
                    "priorEvidence" to plan.priorEvidence,
                    "shadowInputTokens" to plan.shadowInputTokens,
                    "shadowOutputTokens" to plan.shadowOutputTokens,
                )
            } else {
                emptyList()
            }
        // Failure and limit causes are logged as codes.
        val (code, bound) =
            when (terminal) {
                is RunTerminal.Failed -> terminal.code.name to null
                is RunTerminal.LimitReached -> terminal.code.name to terminal.bound.name
                else -> null to null
            }
        // Bypasses the cap, so this record appears even when earlier events were dropped, and
        // eventsTruncated tells readers the event stream is incomplete.
        forceEmit(
            "agent_run_finished",
            "state" to terminal.state.name,
            "code" to code,
            "bound" to bound,
            "providerErrorCode" to (terminal as? RunTerminal.Failed)?.providerError?.code,
            "detail" to (terminal as? RunTerminal.Failed)?.detail,
            "checked" to check?.let { it == AnswerCheck.CHECKED },
            "turns" to summary.turns,
            "toolCalls" to summary.toolCalls,
            "failedToolCalls" to summary.failedToolCalls,
            "estimatedInputTokens" to summary.estimatedInputTokens,
            "promptTokens" to summary.reportedPromptTokens,
            "cachedPromptTokens" to summary.cachedPromptTokens,
            "outputTokens" to summary.outputTokens,
            "discardedTextBytes" to summary.discardedTextBytes,
            "compactionBytesFreed" to summary.compactionBytesFreed,
            "schemaBytes" to summary.schemaBytes,
            "findingsBytes" to summary.findingsBytes,
            "historyBytes" to summary.historyBytes,
            "seedBytes" to summary.seedBytes,
            "observationsDelivered" to summary.observationsDelivered,
            "observationBytes" to budget.observationBytes,
            "ledgerBytes" to budget.ledgerBytes,
            "elapsedMs" to budget.elapsedMillis,
            "eventsTruncated" to truncated,
            *planningFields.toTypedArray(),
        )
        // The same summary that was logged is returned, so the caller sees exactly the figures in
        // the record.
        return summary
    }

    /**
     * Reported counts that a provider left null add zero. Output per turn takes the larger of
     * estimate and report: estimate 120 with reported 95 adds 120, and a null report adds the
     * estimate.
     */
    @Synchronized
    fun summary(): RunCostSummary =
        RunCostSummary(
            turns = turns.size,
            estimatedInputTokens = turns.sumOf { it.estimatedInputTokens },
            reportedPromptTokens = turns.sumOf { it.reportedPromptTokens ?: 0L },
            cachedPromptTokens = turns.sumOf { it.cachedPromptTokens ?: 0L },
            outputTokens = turns.sumOf { maxOf(it.outputEstimateTokens, it.reportedOutputTokens ?: 0L) },
            discardedTextBytes = discardedBytes,
            compactionBytesFreed = freedBytes,
            schemaBytes = schemaBytes,
            findingsBytes = findingsBytes,
            historyBytes = historyBytes,
            seedBytes = seedBytes,
            toolCalls = toolCalls,
            failedToolCalls = failedToolCalls,
            observationsDelivered = delivered,
        )

    /**
     * Logger output happens after the lock is released when called from outside a locked block, so
     * two threads' events are counted in one order but may reach the logger in another.
     */
    private fun emit(
        event: String,
        vararg fields: Pair<String, Any?>,
    ) {
        synchronized(this) {
            // Once events equals maxEvents every further call returns here, and only the first
            // such call sets truncated and logs the warning.
            if (events >= maxEvents) {
                if (!truncated) {
                    truncated = true
                    logger.warn("agent_diagnostics_truncated", "runId" to runId, "maxEvents" to maxEvents)
                }
                return
            }
            // The slot is claimed under the lock before logging, so concurrent callers can never
            // push the count past maxEvents.
            events += 1
        }
        logger.info(event, "runId" to runId, *fields)
    }

    /**
     * Neither checks nor raises the event count, so it cannot be suppressed and does not use up a
     * slot.
     */
    private fun forceEmit(
        event: String,
        vararg fields: Pair<String, Any?>,
    ) {
        logger.info(event, "runId" to runId, *fields)
    }

    private companion object {
        /**
         * Characters of the registry fingerprint kept in the run-started event.
         */
        const val FINGERPRINT_CHARS = 16
        const val UNKNOWN_TOOL = "UNKNOWN" // logged when a refused call names no tool
        /**
         * Exact tool ids compared against ToolId.value to split search, list and read calls.
         */
        const val SEARCH_TOOL = "knowledge.search"
        const val LIST_TOOL = "knowledge.list_sources"
        /**
         * Upper bounds of the two middle size buckets in sizeBucket, both inclusive.
         */
        const val SMALL_BUCKET = 10
        const val MEDIUM_BUCKET = 100
        const val READ_TOOL = "knowledge.read_source"
        val FAILED_STATUSES = setOf(ObservationStatus.ERROR, ObservationStatus.UNAVAILABLE, ObservationStatus.DENIED)
        /**
         * An uppercase letter followed by 1 to 63 uppercase letters, digits or underscores, so
         * accepted codes run from 2 to 64 characters; "TIMEOUT" passes, while "timeout", "X" and
         * text with spaces do not.
         */
        val CODE_SHAPE = Regex("^[A-Z][A-Z0-9_]{1,63}$")

        // A time-summary token, logged only when it has the shape of a closed
        // code; otherwise the field is null.
        private fun searchTimeEnum(
            time: JsonObject,
            name: String,
        ): String? {
            // A missing key or a non-primitive value gives null; a JSON null's content is the
            // lowercase text "null", which fails the pattern and also gives null.
            val value = (time[name] as? JsonPrimitive)?.content ?: return null
            return value.takeIf { it.matches(CODE_SHAPE) }
        }
    }
}
