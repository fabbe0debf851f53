package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.AgentEgressException
import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.agent.AgentLimitException
import com.dordatro.desktop.core.agent.BackEdge
import com.dordatro.desktop.core.agent.FinalizationContext
import com.dordatro.desktop.core.agent.FinalizationDecision
import com.dordatro.desktop.core.agent.FinishFinalizer
import com.dordatro.desktop.core.agent.FinishSubmitted
import com.dordatro.desktop.core.agent.RequestedFormat
import com.dordatro.desktop.core.agent.RunBound
import com.dordatro.desktop.core.agent.RunState
import com.dordatro.desktop.core.agent.TurnKind
import com.dordatro.desktop.core.agent.ledger.AuthorityState
import com.dordatro.desktop.core.agent.ledger.RunIds
import com.dordatro.desktop.core.agent.tools.ToolArgumentErrorCode
import com.dordatro.desktop.core.agent.tools.ToolArgumentException
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolSchema
import com.dordatro.desktop.core.agent.tools.control.ControlTools
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.domain.chat.AcceptedPayload
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.AnswerDegraded
import com.dordatro.desktop.core.domain.chat.AnswerPresentation
import com.dordatro.desktop.core.domain.chat.BlockKind
import com.dordatro.desktop.core.domain.chat.ChartSpec
import com.dordatro.desktop.core.domain.chat.ChartType
import com.dordatro.desktop.core.domain.chat.CitationAnchor
import com.dordatro.desktop.core.domain.chat.MessageCitationDraft
import com.dordatro.desktop.core.domain.chat.PresentationBlock
import com.dordatro.desktop.core.search.assemble.CitationSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Maximum number of distinct issue codes kept in a diagnosis. */
private const val MAX_LOGGED_ISSUE_CODES = 4

/**
 * The compact, code-only provenance of a finalization failure: the [stage]
 * plus up to [MAX_LOGGED_ISSUE_CODES] distinct codes from [issues], each
 * reduced to the part before any ':' and '@'.
 */
internal fun finalizationDiagnosis(stage: String, issues: List<String>): String {
    // For example, "a:b@c" and "x@y:z" reduce to "a" and "x", and repeats collapse after reducing.
    val codes = issues
        .map { it.substringBefore(':').substringBefore('@') }
        .filter { it.isNotBlank() }
        .distinct()
        .take(MAX_LOGGED_ISSUE_CODES)
    // With no usable codes, the diagnosis is the bare stage, without '@'.
    return if (codes.isEmpty()) {
        stage
    } else {
        "$stage@${codes.joinToString("+")}"
    }
}

/**
 * Turns a submitted `agent.finish_answer` (or a support-map reply) into an accepted
 * answer, a bounded repair or support-map turn, or a failed decision.
 */
class AgentFinalizer(
    policy: LinkPolicy,
    private val ranges: CitationRanges,
    private val brainNames: BrainNames,
    private val selectiveReview: Boolean = true,
    private val finishDiagnostics: Boolean = false,
    private val trimCoverageReason: Boolean = false,
    private val repairDetailLogs: Boolean = false,
) : FinishFinalizer {
    private val canonicalizer = SafeMarkdownCanonicalizer(policy)

    /**
     * Stage names appear in diagnostics, repair claims and failure details.
     */
    private enum class Stage { ARGUMENTS, PAYLOAD, RESTORE, MARKUP, VALIDATION, PARTITION }

    override suspend fun finalize(finish: FinishSubmitted, context: FinalizationContext): FinalizationDecision {
        // A support-map reply is routed out before the reset below. That reset clears the pending
        // map, and the reply needs it to resume.
        if (finish.call.name == ControlTools.MAP_SUPPORTS.value) return supportsMapped(finish, context)
        context.forcedBy = finish.forcedBy
        // A fresh finish cancels any older pending support map.
        context.supportMapping.pending = null
        val limits = context.budget.profile.limits
        val descriptor =
            context.snapshot.entry(ControlTools.FINISH_ANSWER)?.descriptor
                ?: return FinalizationDecision.Failed(AgentErrorCode.AGENT_INTERNAL)
        val arguments =
            try {
                // Any argument error becomes an ARGUMENTS repair listing each code:path.
                parseFinish(descriptor.inputSchema, finish.call.arguments, descriptor.maxArgumentBytes, context)
            } catch (e: ToolArgumentException) {
                return repair(context, Stage.ARGUMENTS, e.errors.map { it.code.name + ":" + it.path })
            }
        val payload =
            when (val decode = FinishPayload.decode(arguments, limits)) {
                is FinishDecode.Invalid -> return repair(context, Stage.PAYLOAD, listOf(decode.rejection.name))
                is FinishDecode.Valid -> decode.payload
            }
        val restored =
            try {
                restore(payload, context)
            } catch (e: AgentEgressException) {
                return repair(context, Stage.RESTORE, listOf(e.rejection.name))
            }
        // Logged before any engine fix. The SAVED shape in accept can be compared with this one.
        context.diagnostics?.answerShape("RECEIVED", AnswerShape.of(restored.answerMarkdown))
        // Returns the stripped markdown and how many invisible characters were removed.
        val (codeChecked, invisible) = MarkdownCharacterGuard.strip(restored.answerMarkdown)
        if (invisible > 0) {
            context.diagnostics?.finalizeGate("MARKUP", "INVISIBLE_CHARACTERS", "ENGINE_FIXED")
        }
        // A bracketed id this run issued for a run authority item is never answer content.
        val idChecked = withoutRunIdMarkers(codeChecked, context)
        // Flattened tables are restored and broken ones mended.
        val tableChecked = mendedTables(idChecked, context)
        // Legacy bracket markup is stripped, keeping its hints.
        val hinted = LegacyMarkup.stripWithHints(tableChecked)
        val markupChecked = hinted.markdown
        // Checked after legacy markup is stripped, so bracket markup cannot hide a flattened
        // layout.
        if (FlattenedBlocks.isFlattened(markupChecked)) {
            // One repair is asked for; without one the flattened answer goes on.
            val flattened = softRepair(context, "FLATTENED_BLOCKS")
            if (flattened != null) return flattened
        }
        val repaired =
            restored.copy(
                answerMarkdown = markupChecked,
                // A coverage reason holding an alias that cannot be restored is dropped;
                // the coverage state stays.
                coverageStatement = withoutUnresolvedReason(restored.coverageStatement, context),
            )
        // A clarification skips the support map.
        if (repaired.status == FinishStatus.NEEDS_INPUT) return settle(repaired, context)
        when (val canon = canonicalizer.canonicalize(repaired.answerMarkdown)) {
            is CanonicalizeResult.Rejected -> {
                return repair(context, Stage.MARKUP, listOf(markupIssue(canon)))
            }
            is CanonicalizeResult.Canonical -> {
                val canonical = canon.answer
                // Stage the model's presentation for ship time, when presentations are allowed.
                context.presentation.draft =
                    if (context.presentationAllowed && restored.presentation.isNotEmpty()) {
                        // The written tables are captured now, because the shipped answer may have
                        // fewer units after reduction.
                        PresentationDraft(restored.presentation, PresentationJoin.tables(canonical))
                    } else {
                        null
                    }
                return startSupportMap(repaired, canonical, context, hinted.hints)
            }
        }
    }

    /**
     * Partitions the answer into units and starts the support map over the text units
     * free of unresolved aliases.
     */
    private suspend fun startSupportMap(
        payload: FinishPayload,
        answer: CanonicalAnswer,
        context: FinalizationContext,
        hints: List<MarkerHint>,
    ): FinalizationDecision {
        val limits = context.budget.profile.limits
        // A rejection reads, for example, ANSWER_UNITS:<reason>(found=90,max=64). The counts
        // appear only when the partitioner reports one.
        return when (val outcome = AnswerUnitPartitioner(limits.maxAnswerUnits).partition(answer, payload.coverageStatement)) {
            is AnswerUnitResult.Rejected ->
                repair(context, Stage.VALIDATION, listOf("ANSWER_UNITS:" + outcome.reason.name + (outcome.unitCount?.let { "(found=$it,max=${limits.maxAnswerUnits})" } ?: "")))
            is AnswerUnitResult.Partitioned -> {
                val units = outcome.units
                val mapper = mapper(context)
                val topOfMind =
                    mapper.mappable(units).filter { context.egress?.hasUnresolvedAlias(answer.textOf(it.range)) != true }
                val pending =
                    PendingSupportMap(
                        payload,
                        answer,
                        topOfMind,
                        mapper.premap(answer, topOfMind).toMutableMap(),
                        units.filterIsInstance<AnswerUnit.Text>(),
                        hints,
                    )
                return askOrSettle(pending, mapper, context)
            }
        }
    }

    /**
     * The support-map turn's reply. Classified rows for the asked units merge into the
     * pending map, which then asks again or settles.
     */
    private suspend fun supportsMapped(finish: FinishSubmitted, context: FinalizationContext): FinalizationDecision {
        // A map_supports reply with no pending map cannot be merged.
        val pending = context.supportMapping.pending ?: return FinalizationDecision.Failed(AgentErrorCode.AGENT_INTERNAL)
        val descriptor =
            context.snapshot.entry(ControlTools.MAP_SUPPORTS)?.descriptor
                ?: return FinalizationDecision.Failed(AgentErrorCode.AGENT_INTERNAL)
        var unusable: String? = null
        val rows =
            try {
                val arguments =
                    try {
                        ToolArguments.parse(descriptor.inputSchema, finish.call.arguments, descriptor.maxArgumentBytes)
                    } catch (e: ToolArgumentException) {
                        // Salvage the schema-valid rows; when nothing can be salvaged the reply is unusable.
                        ToolArguments.parseWithoutBadRows(descriptor.inputSchema, finish.call.arguments, descriptor.maxArgumentBytes, "rows", e)
                            ?: throw e
                    }
                SupportMapPayload.decode(arguments)
            } catch (e: ToolArgumentException) {
                // TOO_LARGE on any row marks the whole reply as TOO_LARGE; any other error marks
                // it as SCHEMA.
                val tooLarge = e.errors.any { it.code == ToolArgumentErrorCode.TOO_LARGE }
                val kind = if (tooLarge) "TOO_LARGE" else "SCHEMA"
                unusable = kind + ":" + e.logSummary()
                // An unusable reply still counts as an ask. The flow goes on to ask again or
                // settle with no new rows.
                emptyMap()
            }
        val mapper = mapper(context)
        // Replies for units that were not asked are dropped.
        val askedIds = pending.unmapped.map { it.id }.toSet()
        // Only units still unmapped were asked. Rows for other ids, including units mapped by an
        // earlier reply, are dropped.
        val classified =
            rows.filterKeys { it in askedIds }.mapValues { (_, ids) -> ids to mapper.classify(ids) }
        // Labels that all collapse to nothing are no answer; the unit stays unmapped.
        val mapped = classified.filterValues { (claimed, support) -> !(support.isEmpty && claimed.isNotEmpty()) }
            .mapValues { (_, pair) -> pair.second }
        // putAll overwrites any earlier entry for the same unit. An empty support set is kept and
        // counts as non-factual.
        pending.supports.putAll(mapped)
        val nonFactual = mapped.values.count { it.isEmpty }
        context.diagnostics?.supportMapReply(
            pending.asks,
            pending.lastGroup.size,
            mapped.size - nonFactual,
            nonFactual,
            unusable,
        )
        return askOrSettle(pending, mapper, context)
    }

    /**
     * Asks the model to map another group of units while there is something to ask, the
     * input budget affords it, fewer than four asks were made and the back edge remains.
     * Otherwise settles the map.
     */
    private suspend fun askOrSettle(
        pending: PendingSupportMap,
        mapper: SupportMapper,
        context: FinalizationContext,
    ): FinalizationDecision {
        val stillUnmapped = pending.unmapped
        // Double check off: nothing is asked; the engine maps what it can and settles.
        if (!context.doubleCheck) {
            if (stillUnmapped.isNotEmpty()) {
                // Logged only when some unit was left unmapped.
                context.diagnostics?.finalizeGate("SUPPORT_MAP", "DOUBLE_CHECK_OFF", "SKIPPED")
            }
            val lexed = mapper.mapUnasked(pending)
            if (lexed.isNotEmpty()) context.diagnostics?.finalizeGate("SUPPORT_MAP", "UNASKED_MAPPED", "ENGINE_FIXED")
            pending.supports.putAll(lexed)
            context.supportMapping.pending = null
            return settleMapped(pending, mapper, context)
        }
        val supportIds = supportIds(context)
        val budget = context.budget
        // An ask needs headroom for twice the last loop turn's input.
        val affordable = budget.inputHeadroom >= 2 * budget.lastLoopTurnInputTokens
        // Logged only when a unit would have been asked.
        if (!affordable && stillUnmapped.isNotEmpty()) {
            context.diagnostics?.finalizeGate("SUPPORT_MAP", "INPUT_BUDGET", "SKIPPED")
        }
        val askable = pending.askable
        // pending.asks < 4 caps a pending map at four asks. The back edge budget can stop it
        // sooner.
        val canAsk =
            askable.isNotEmpty() && supportIds.isNotEmpty() && affordable && pending.asks < 4 &&
                context.run.states.backEdgesRemaining(BackEdge.SUPPORT_MAPPING) > 0
        val descriptor = context.snapshot.entry(ControlTools.MAP_SUPPORTS)?.descriptor
        // When the map_supports descriptor is missing, the map settles instead of failing.
        if (canAsk && descriptor != null) {
            // At most 128 units go in one ask; the rest wait for later asks.
            val group = askable.take(128)
            // The observation is told when any unit in this group was asked before.
            val repeat = group.any { it.id in pending.askCounts }
            // The ask count, group and per-unit counts change before the retry is returned. A
            // reply is then checked against exactly this group.
            pending.asks++
            pending.lastGroup = group.map { it.id }
            for (id in pending.lastGroup) pending.askCounts.merge(id, 1) { a, b -> a + b }
            // Stored so that supportsMapped can find this map when the reply arrives.
            context.supportMapping.pending = pending
            // The narrowed descriptor allows row keys of this group only.
            val narrowed =
                descriptor.copy(inputSchema = SupportMapPayload.schemaFor(pending.lastGroup, supportIds))
            return FinalizationDecision.Retry(
                supportMapObservation(pending.answer, group, repeat),
                listOf(TurnKind.MAP_SUPPORTS),
                BackEdge.SUPPORT_MAPPING,
                narrowed,
            )
        }
        // The pending map is cleared before settling, so a late map_supports reply fails as
        // internal.
        context.supportMapping.pending = null
        return settleMapped(pending, mapper, context)
    }

    /**
     * Ids the classifier may emit: delivered evidence labels, product authority ids and
     * run authority ids.
     */
    private fun supportIds(context: FinalizationContext): List<String> =
        context.evidence.items.map { it.label }
            .filter { context.evidence.wasDelivered(it) } +
            context.productAuthority.authority.allIds +
            context.runAuthority.all.map { it.id }

    private fun mapper(context: FinalizationContext): SupportMapper {
        // Captured once per mapper. Later changes to run authority are not seen by this mapper.
        val runIds = context.runAuthority.all.map { it.id }.toSet()
        return SupportMapper(
            context.evidence,
            { context.productAuthority.authority.item(it) != null },
            { runIds.contains(it) },
        )
    }

    /**
     * Synthesizes the answer from the support map and validates it. Issues the engine
     * can withdraw are withdrawn and the answer synthesized again, at most
     * [MAX_ENGINE_FIXES] times.
     */
    private suspend fun settleMapped(
        pending: PendingSupportMap,
        mapper: SupportMapper,
        context: FinalizationContext,
    ): FinalizationDecision {
        val limits = context.budget.profile.limits
        // Each pass synthesizes the prose again from the current support map. return@repeat after
        // a successful engine fix starts the next pass. MAX_ENGINE_FIXES is 3, so at most three
        // syntheses are made. If the third pass also needs a fix, the loop ends and the run fails
        // with ENGINE_FIX_LOOP.
        repeat(MAX_ENGINE_FIXES.toInt()) {
            val prose = mapper.synthesize(pending)
            // The engine wrote this prose, so a rejection is an internal failure rather than a
            // model repair.
            when (val canon = canonicalizer.canonicalize(prose.answerMarkdown)) {
                is CanonicalizeResult.Rejected ->
                    return invariant(context, Stage.MARKUP, canon.reason.name)
                is CanonicalizeResult.Canonical -> {
                    when (val outcome = FinishValidator(limits).validate(prose, canon.answer, ledgers(context))) {
                        is FinishValidation.Valid -> return proceed(outcome.finish, context)
                        is FinishValidation.Invalid -> {
                            // The engine made this prose; a structural defect is an engine failure.
                            val issue = outcome.issues.firstOrNull { it.code in ENGINE_INVARIANTS }
                            // Structural defects are checked before engine fixes. One invariant
                            // issue fails the run even when other issues in the same list could be
                            // withdrawn.
                            if (issue != null) return invariant(context, Stage.VALIDATION, issue.code.name)
                            if (engineFix(pending, outcome.issues, context)) return@repeat
                            // Nothing could be withdrawn, so the issues go back to the model as a
                            // format repair.
                            return repair(context, Stage.VALIDATION, outcome.issues.map { it.code.name + ":" + it.reference })
                        }
                    }
                }
            }
        }
        return invariant(context, Stage.VALIDATION, "ENGINE_FIX_LOOP")
    }

    /**
     * Withdraws the authority and coverage obligations the failed validation flagged.
     * Returns whether anything was withdrawn.
     */
    private fun engineFix(pending: PendingSupportMap, issues: List<FinishIssue>, context: FinalizationContext): Boolean {
        var withdrawn = false
        for (issue in issues) {
            val fixed =
                when (issue.code) {
                    FinishIssueCode.PRODUCT_AUTHORITY_INVALID,
                    FinishIssueCode.RUN_AUTHORITY_INVALID,
                    -> pending.withoutAuthority(issue.reference.substringAfter(':'))
                    FinishIssueCode.RUN_AUTHORITY_NUMBER_UNSUPPORTED ->
                        pending.supports.remove(issue.reference.substringBefore(':')) != null
                    FinishIssueCode.COVERAGE_OVERSTATED,
                    FinishIssueCode.COVERAGE_WITHOUT_AUTHORITY,
                    FinishIssueCode.COVERAGE_AUTHORITY_INVALID,
                    FinishIssueCode.STATUS_COVERAGE_MISMATCH,
                    -> pending.withoutCoverageClaim(issue.code != FinishIssueCode.STATUS_COVERAGE_MISMATCH)
                    else -> false
                }
            if (fixed) context.diagnostics?.finalizeGate("VALIDATION", issue.code.name, "ENGINE_FIXED")
            // Every issue is tried, so one pass withdraws and logs all fixable issues.
            withdrawn = withdrawn || fixed
        }
        return withdrawn
    }

    /** A defect in an engine-made finish fails the run as an internal error. */
    private fun invariant(context: FinalizationContext, stage: Stage, code: String): FinalizationDecision {
        context.diagnostics?.finalizeGate(stage.name, code, "INVARIANT")
        // The detail reads, for example, VALIDATION@CLAIM_MAP+INVARIANT.
        return FinalizationDecision.Failed(AgentErrorCode.AGENT_INTERNAL, stage.name + "@" + code + "+INVARIANT")
    }

    /** The coverage statement without a reason that still holds an unresolved alias. */
    private fun withoutUnresolvedReason(coverage: CoverageStatement?, context: FinalizationContext): CoverageStatement? {
        val egress = context.egress ?: return coverage
        val reason = coverage?.reason ?: return coverage
        // Only the reason is cleared; the coverage state is kept.
        return if (egress.hasUnresolvedAlias(reason)) coverage.copy(reason = null) else coverage
    }

    /**
     * A clarification is canonicalized and validated directly, without a support map. Any defect
     * asks the model for a repair.
     */
    private suspend fun settle(payload: FinishPayload, context: FinalizationContext): FinalizationDecision {
        val limits = context.budget.profile.limits
        when (
            val canon = canonicalizer.canonicalize(payload.answerMarkdown)
        ) {
            is CanonicalizeResult.Rejected -> return repair(context, Stage.MARKUP, listOf(markupIssue(canon)))
            is CanonicalizeResult.Canonical -> {
                when (
                    val outcome = FinishValidator(limits).validate(payload, canon.answer, ledgers(context))
                ) {
                    is FinishValidation.Invalid -> {
                        return repair(context, Stage.VALIDATION, outcome.issues.map { it.code.name + ":" + it.reference })
                    }
                    is FinishValidation.Valid -> return proceed(outcome.finish, context)
                }
            }
        }
    }

    /**
     * Ships the last validated answer as not checked and degraded by a limit. Null when
     * no answer was validated.
     */
    override suspend fun acceptLastValidated(context: FinalizationContext): FinalizationDecision? =
        context.lastValidated?.let { accept(it, context, AnswerCheck.NOT_CHECKED, AnswerDegraded.LIMIT) }

    private suspend fun proceed(
        candidate: ValidatedFinish,
        context: FinalizationContext,
    ): FinalizationDecision {
        // Units with aliases that cannot be restored are dropped before review.
        val finish = withoutUnresolvedAliases(candidate, context)
            ?: return repair(context, Stage.RESTORE, listOf("UNKNOWN_ALIAS"))
        // Set before review so acceptLastValidated can ship this answer if a limit ends the run
        // later.
        context.lastValidated = finish
        if (!selectiveReview) {
            // Every path that ships without a reviewer turn releases the finalization reserve
            // first.
            context.budget.releaseFinalizationReserve()
            return accept(finish, context, AnswerCheck.NOT_CHECKED, null)
        }
        return when (
            val decision =
                ReviewTrigger(context.ids).decide(finish, context.request, context.mode.mode, context.agenda.all)
        ) {
            is ReviewDecision.Skip -> {
                context.budget.releaseFinalizationReserve()
                // A review the trigger skips still counts as CHECKED.
                accept(finish, context, AnswerCheck.CHECKED, null)
            }
            is ReviewDecision.Review ->
                if (context.doubleCheck) {
                    review(finish, decision.sentinel, context)
                } else {
                    // Review is off: the answer ships, marked not checked.
                    context.diagnostics?.finalizeGate("REVIEW", "DOUBLE_CHECK_OFF", "SKIPPED")
                    context.budget.releaseFinalizationReserve()
                    accept(finish, context, AnswerCheck.NOT_CHECKED, null)
                }
        }
    }

    private suspend fun review(
        finish: ValidatedFinish,
        sentinel: RequestSentinel,
        context: FinalizationContext,
    ): FinalizationDecision {
        val limits = context.budget.profile.limits
        // The run enters VERIFYING before observers are told that verification started.
        context.run.states.transition(RunState.VERIFYING)
        context.events(ChatExecutionEvent.VerificationStarted)
        val partitioner = VerificationPartitioner(limits)
        val items = partitioner.items(finish, context.agenda.all, sentinel)
        val pkg = VerificationPackage(finish, context.request, items)
        val plan =
            when (
                val planned =
                    partitioner.plan(finish, items, pkg.sharedBytes, pkg::cost)
            ) {
                is PartitionResult.Rejected -> return partitionRejected(finish, planned, context)
                is PartitionResult.Planned -> planned.plan
            }

        val submitTool =
            context.snapshot.entry(ControlTools.SUBMIT_VERIFICATION)?.descriptor
                ?: return FinalizationDecision.Failed(AgentErrorCode.AGENT_INTERNAL)
        val verifier =
            Verifier(
                VerifierDependencies(
                    provider = context.provider,
                    budget = context.budget,
                    binding = context.binding,
                    tool = submitTool,
                    egress = context.egress,
                    diagnostics = context.diagnostics,
                ),
            )
        val partial =
            try {
                verifier.review(plan, pkg)
            } catch (limit: AgentLimitException) {
                // An exhausted limit ships the answer unchecked.
                context.run.states.transition(RunState.FINALIZING)
                context.diagnostics?.finalizeGate("REVIEW", "LIMIT:" + limit.bound.name, "UNCHECKED")
                return accept(finish, context, AnswerCheck.NOT_CHECKED, AnswerDegraded.LIMIT)
            }
        return when (val step = context.review.next(partial)) {
            ReviewStep.Accept -> {
                context.run.states.transition(RunState.FINALIZING)
                accept(finish, context, AnswerCheck.CHECKED, null)
            }
            is ReviewStep.Remediate -> {
                // Only semantic remediation moves the run to FINALIZING. Other back edges retry
                // from VERIFYING.
                if (step.backEdge == BackEdge.SEMANTIC_REMEDIATION) {
                    context.run.states.transition(RunState.FINALIZING)
                }
                FinalizationDecision.Retry(step.observation, step.turns, step.backEdge)
            }
            is ReviewStep.Degrade -> {
                context.run.states.transition(RunState.FINALIZING)
                degrade(finish, step, context)
            }
            is ReviewStep.Fail -> reviewFailed(finish, step, context)
        }
    }

    /**
     * A rejected verification plan asks for a repair; when no repair is left the answer
     * ships unchecked.
     */
    private suspend fun partitionRejected(
        finish: ValidatedFinish,
        planned: PartitionResult.Rejected,
        context: FinalizationContext,
    ): FinalizationDecision {
        context.run.states.transition(RunState.FINALIZING)
        val issue = planned.detail?.let { planned.reason.name + ":" + it } ?: planned.reason.name
        val decision = repair(context, Stage.PARTITION, listOf(issue))
        // Repair normally returns a retry. When it returns Failed because no repair is left, the
        // answer ships unchecked instead of failing the run.
        return if (decision is FinalizationDecision.Failed) unchecked(finish, context, issue) else decision
    }

    private suspend fun reviewFailed(
        finish: ValidatedFinish,
        step: ReviewStep.Fail,
        context: FinalizationContext,
    ): FinalizationDecision {
        // Only a faithfulness failure ships the answer. Every other review failure fails the run
        // with the reviewer's code and detail.
        if (step.code != AgentErrorCode.AGENT_FAITHFULNESS_FAILED) {
            return FinalizationDecision.Failed(step.code, step.detail)
        }
        // A faithfulness failure ships the answer unchecked from the finalizing state.
        context.run.states.transition(RunState.FINALIZING)
        val marker = step.detail ?: step.code.name
        return unchecked(finish, context, marker)
    }

    /** Ships the answer as not checked and degraded UNCHECKED. */
    private suspend fun unchecked(
        finish: ValidatedFinish,
        context: FinalizationContext,
        marker: String,
    ): FinalizationDecision {
        context.diagnostics?.finalizeGate("REVIEW", marker, "UNCHECKED")
        context.budget.releaseFinalizationReserve()
        return accept(finish, context, AnswerCheck.NOT_CHECKED, AnswerDegraded.UNCHECKED)
    }

    private suspend fun degrade(
        finish: ValidatedFinish,
        step: ReviewStep.Degrade,
        context: FinalizationContext,
    ): FinalizationDecision {
        // Dropping the failed units yields a PARTIAL answer with no coverage statement, validated
        // again before it ships as checked.
        val reduced = reducedTo(finish, step.failedUnitIds, context)
            // Nothing remains after dropping the failed units: ship the whole answer unchecked.
            ?: return unchecked(finish, context, step.detail + "+NO_REMAINDER")
        return accept(reduced, context, AnswerCheck.CHECKED, null)
    }

    /** Raw identifiers come back in the answer and the coverage reason before validation. */
    private fun restore(payload: FinishPayload, context: FinalizationContext): FinishPayload {
        val egress = context.egress ?: return payload
        val markdown = egress.restoreTextLeniently(payload.answerMarkdown)
        val coverage = payload.coverageStatement
        return payload.copy(
            answerMarkdown = markdown,
            coverageStatement =
                coverage?.copy(
                    reason = coverage.reason?.let { egress.restoreTextLeniently(it) },
                ),
        )
    }

    /**
     * The finish without text units that still hold an unresolved alias. Null when the
     * reduced answer cannot be built or validated.
     */
    private fun withoutUnresolvedAliases(finish: ValidatedFinish, context: FinalizationContext): ValidatedFinish? {
        // Without egress there are no aliases to check, so the finish passes unchanged.
        val egress = context.egress ?: return finish
        val drop =
            finish.units.filterIsInstance<AnswerUnit.Text>()
                .filter { egress.hasUnresolvedAlias(finish.answer.textOf(it.range)) }
                .map { it.id }.toSet()
        // No text unit is affected, so the finish is returned as is without another validation.
        if (drop.isEmpty()) return finish
        return reducedTo(finish, drop, context)
    }

    /**
     * The finish reduced to the units not in [droppedUnitIds], as a PARTIAL answer without
     * a coverage statement, validated again. Null when it cannot be reduced or is invalid.
     */
    private fun reducedTo(
        finish: ValidatedFinish,
        droppedUnitIds: Set<String>,
        context: FinalizationContext,
    ): ValidatedFinish? {
        val reduced =
            AnswerReduction.reduce(finish, finish.payload.answerMarkdown, droppedUnitIds)
                ?: return null
        // A reduced answer the canonicalizer rejects cannot be built and yields null.
        val canonical = canonicalizer.canonicalize(reduced) as? CanonicalizeResult.Canonical ?: return null
        val settling =
            finish.payload.copy(
                status = FinishStatus.PARTIAL,
                answerMarkdown = reduced,
                coverageStatement = null,
            )
        // Any validation failure of the reduced answer also yields null.
        return (FinishValidator(context.budget.profile.limits).validate(settling, canonical.answer, ledgers(context)) as? FinishValidation.Valid)?.finish
    }

    private fun ledgers(context: FinalizationContext): FinalizationLedgers {
        // Built fresh on each call, so validation sees the current epoch and manifest.
        val authorityState =
            AuthorityState(
                context.epoch().toLong(),
                context.manifest.hash(),
                context.manifest.entries.associate { it.documentVersionId to it.sourceRevisionId },
            )
        return FinalizationLedgers(context.evidence, context.runAuthority, context.productAuthority, context.choices, authorityState, context.productVersions)
    }

    private fun markupIssue(canon: CanonicalizeResult.Rejected): String =
        when {
            // The issue reads as REASON:claimId@offset or REASON:detail@offset, depending on which
            // field is set.
            canon.claimId != null -> canon.reason.name + ":" + canon.claimId + "@" + canon.sourceOffset
            canon.detail != null -> canon.reason.name + ":" + canon.detail + "@" + canon.sourceOffset
            else -> canon.reason.name + "@" + canon.sourceOffset
        }

    /** One format repair turn while the back edge allows it; otherwise the run fails. */
    private fun repair(
        context: FinalizationContext,
        stage: Stage,
        issues: List<String>,
    ): FinalizationDecision {
        // The && short-circuits. claimFormatRepair is called only when a FORMAT_REPAIR back edge
        // remains, and it is keyed by the stage name.
        val repairable =
            context.run.states.backEdgesRemaining(BackEdge.FORMAT_REPAIR) > 0 &&
                context.run.claimFormatRepair(stage.name)
        if (finishDiagnostics) {
            context.diagnostics?.finishRepair(
                stage.name,
                repairCodes(issues),
                issues.size,
                if (repairable) "REPAIR_ASKED" else "FAILED",
                // Paths are logged for argument failures only.
                if (repairDetailLogs && stage == Stage.ARGUMENTS) RepairPaths.of(issues, MAX_REPORTED_ISSUES) else null,
            )
        }
        return if (repairable) {
            // A repair retries on the FORMAT_REPAIR back edge with a structured observation.
            retry(stage.name, issues)
        } else {
            // The failure detail is built from the full issue list and the stage name.
            FinalizationDecision.Failed(AgentErrorCode.AGENT_FINAL_ANSWER_INVALID, finalizationDiagnosis(stage.name, issues))
        }
    }

    /**
     * Asks for one markup repair while the back edge allows it; otherwise returns null and
     * the answer goes on as it is.
     */
    private fun softRepair(context: FinalizationContext, issue: String): FinalizationDecision? {
        // Same claim as repair, keyed by the issue name instead of a stage.
        val repairable =
            context.run.states.backEdgesRemaining(BackEdge.FORMAT_REPAIR) > 0 &&
                context.run.claimFormatRepair(issue)
        context.diagnostics?.finalizeGate("MARKUP", issue, if (repairable) "REPAIR_ASKED" else "KEPT")
        // Null lets the caller go on with the answer as it is.
        return if (repairable) retry("MARKUP", listOf(issue)) else null
    }

    /** Removes bracketed run authority ids this run issued; every other bracket stays. */
    private fun withoutRunIdMarkers(markdown: String, context: FinalizationContext): String {
        var erased = 0
        val result =
            BRACKETED_ID.replace(markdown) { match ->
                if (context.ids.belongs(match.groupValues[1], RunIds.Kind.RUN_AUTHORITY)) {
                    erased++
                    ""
                } else {
                    match.value
                }
            }
        if (erased > 0) context.diagnostics?.finalizeGate("MARKUP", "RUN_ID_MARKER", "ENGINE_FIXED")
        return result
    }

    /** Restores flattened tables, then mends broken ones, logging each change. */
    private fun mendedTables(visible: String, context: FinalizationContext): String {
        val reunited = FlattenedTables.restore(visible)
        if (reunited != visible) context.diagnostics?.finalizeGate("MARKUP", "FLATTENED_TABLE", "ENGINE_FIXED")
        val mended = BrokenTables.mend(reunited)
        if (mended != reunited) context.diagnostics?.finalizeGate("MARKUP", "TABLE_MENDED", "ENGINE_FIXED")
        return mended
    }

    /**
     * Closed codes for the repair log: the part of each issue before ':' and '@', or
     * OTHER when that is no code name.
     */
    private fun repairCodes(issues: List<String>): List<String> =
        issues
            .map { it.substringBefore(':').substringBefore('@') }
            .map { if (it.matches(CODE_NAME)) it else "OTHER" }
            .distinct()
            .take(MAX_REPORTED_ISSUES)

    private fun retry(
        stage: String,
        issues: List<String>,
    ): FinalizationDecision {
        // Structured repair observation; the note fits the kind of issue.
        val observation =
            buildJsonObject {
                put("code", "FINISH_INVALID")
                put("stage", stage)
                // At most 24 issues reach the model.
                put("issues", JsonArray(issues.take(MAX_REPORTED_ISSUES).map { JsonPrimitive(it) }))
                put(
                    "note",
                    when {
                        "FLATTENED_BLOCKS" in issues -> FLATTENED_NOTE
                        // An exact FLATTENED_BLOCKS issue takes precedence over a table issue.
                        issues.any { it.startsWith("TABLE_SHAPE") } -> TABLE_NOTE
                        else -> REPAIR_NOTE
                    },
                )
            }.toString()
        return FinalizationDecision.Retry(
            observation,
            listOf(TurnKind.FORMAT_REPAIR),
            BackEdge.FORMAT_REPAIR,
        )
    }

    private suspend fun accept(
        finish: ValidatedFinish,
        context: FinalizationContext,
        check: AnswerCheck,
        degraded: AnswerDegraded? = null,
    ): FinalizationDecision {
        val payload = finish.payload
        // A clarification ships with no citations, presentation, check or degradation.
        if (payload.status == FinishStatus.NEEDS_INPUT) {
            // A clarification carries the question, the choices and the handle, no citations.
            val set = finish.choiceSet
            return FinalizationDecision.Accepted(
                AcceptedPayload.Clarification(
                    finish.answer.text,
                    set?.choices ?: emptyList(),
                    set?.handle,
                ),
            )
        }
        // A label whose item, manifest entry or range is gone fails the run with this code.
        val citations =
            citations(finish, context)
                ?: return FinalizationDecision.Failed(AgentErrorCode.AGENT_SOURCE_MATERIALIZATION_CHANGED)
        context.diagnostics?.answerShape("SAVED", AnswerShape.of(finish.answer.text))
        val presentation = presentationFor(finish, context)
        // An explicit degradation wins. Otherwise NO_PROGRESS maps to NO_PROGRESS, any other
        // forcing bound maps to LIMIT, and an unforced run is not degraded.
        return FinalizationDecision.Accepted(
            AcceptedPayload.Answer(
                finish.answer.text,
                citations,
                category(payload.status),
                check,
                presentation,
                // A run forced to finish by a bound is marked degraded unless already degraded.
                degraded ?: context.forcedBy?.let { if (it == RunBound.NO_PROGRESS) AnswerDegraded.NO_PROGRESS else AnswerDegraded.LIMIT },
            ),
        )
    }

    /**
     * The staged presentation joined onto the answer's tables, or an engine chart when one
     * was asked for and the model drew none. Null when neither exists.
     */
    private fun presentationFor(finish: ValidatedFinish, context: FinalizationContext): AnswerPresentation? {
        val tables = PresentationJoin.tables(finish.answer)
        val draft = context.presentation.draft
        // The draft is consumed here, so a later accept in the same run cannot reuse it.
        context.presentation.draft = null
        val fromModel =
            draft?.let {
                // Model blocks were written against the tables of the first canonical answer. The
                // join maps them onto the tables of the answer that ships.
                val joined = PresentationJoin.join(it.blocks, it.written, tables)
                if (joined.dropped > 0) context.diagnostics?.finalizeGate("PRESENTATION", "PRESENTATION_INVALID", "ENGINE_FIXED")
                joined.reasons.forEach { reason -> context.diagnostics?.finalizeGate("PRESENTATION", reason, "ENGINE_FIXED") }
                joined.presentation
            }
        // An engine chart, when drawn, replaces the model's presentation. The model's blocks on
        // other tables are kept inside it.
        return engineChart(context, tables, fromModel) ?: fromModel
    }

    /**
     * A chart drawn by the engine on the first table the join accepts it for, when the
     * request asked for a chart and the model drew none. Line when the request mentions a
     * line, bars otherwise.
     */
    private fun engineChart(
        context: FinalizationContext,
        kept: List<PresentationJoin.TableText>,
        fromModel: AnswerPresentation?,
    ): AnswerPresentation? {
        val asked = context.request.constraints.format == RequestedFormat.CHART
        if (!asked || !context.presentationAllowed || kept.isEmpty()) return null
        // The engine draws nothing when the model already drew a chart.
        if (fromModel?.blocks?.any { it.kind == BlockKind.CHART } == true) return null
        // Matches "line" as a whole word in any case. "Line chart" matches; "timeline" and
        // "online" do not.
        val type = if (LINE_CHART.containsMatchIn(context.request.message)) ChartType.LINE else ChartType.BAR
        // Tables are tried in order, joining one chart block with kept as both the written and the
        // final tables. The first table that keeps a chart wins.
        val drawn =
            kept.indices.firstNotNullOfOrNull { index ->
                val block = PresentationBlock(table = index, kind = BlockKind.CHART, chart = ChartSpec(type, 0, emptyList()))
                PresentationJoin.join(listOf(block), kept, kept)
                    .presentation?.blocks?.single()?.takeIf { it.kind == BlockKind.CHART }
            } ?: return null
        context.diagnostics?.finalizeGate("PRESENTATION", "ENGINE_CHART", "ENGINE_FIXED")
        // The model's blocks on other tables stay beside the chart.
        val others = fromModel?.blocks.orEmpty().filter { it.table != drawn.table }
        // Blocks are ordered by table index.
        return AnswerPresentation(blocks = (others + drawn).sortedBy { it.table })
    }

    /**
     * Parses the finish arguments after normalising presentation wire shapes and, when
     * enabled, trimming the coverage reason. When only presentation fields fail, the
     * presentation is dropped and the rest parsed again.
     */
    private fun parseFinish(
        schema: ToolSchema.Obj,
        arguments: String,
        maxBytes: Int,
        context: FinalizationContext,
    ): ToolArguments {
        // Null means nothing needed normalising.
        val normalised = PresentationWire.normalise(arguments)
        if (normalised != null) context.diagnostics?.finalizeGate("ARGUMENTS", "PRESENTATION_NORMALISED", "ENGINE_FIXED")
        var wire = normalised ?: arguments
        // When enabled, both trims apply in order to the already normalised wire.
        if (trimCoverageReason) {
            CoverageReasonTrim.apply(wire)?.let {
                wire = it
                context.diagnostics?.finalizeGate("ARGUMENTS", "COVERAGE_REASON_SHORTENED", "ENGINE_FIXED")
            }
            CoverageReasonTrim.dropUnknown(wire)?.let {
                wire = it
                context.diagnostics?.finalizeGate("ARGUMENTS", "COVERAGE_UNKNOWN_DROPPED", "ENGINE_FIXED")
            }
        }
        return try {
            ToolArguments.parse(schema, wire, maxBytes)
        } catch (e: ToolArgumentException) {
            // The fallback applies only when there is at least one error and every error path is
            // under presentation. An empty error list or any other path rethrows.
            val labelsOnly = e.errors.isNotEmpty() && e.errors.all { it.path.contains(".presentation") }
            if (!labelsOnly) throw e
            val detail = e.errors.take(MAX_REPORTED_ISSUES).joinToString(",") { it.code.name + "@" + it.path }
            context.diagnostics?.finalizeGate("ARGUMENTS", "PRESENTATION_INVALID:" + detail, "ENGINE_FIXED")
            // The presentation key is removed and the rest is parsed again. A second failure
            // propagates and becomes an ARGUMENTS repair.
            val pruned = Json.parseToJsonElement(wire).jsonObject.minus("presentation")
            ToolArguments.parse(schema, JsonObject(pruned).toString(), maxBytes)
        }
    }

    private fun category(status: FinishStatus) =
        when (status) {
            FinishStatus.ANSWERED -> AnswerCategory.ANSWERED
            FinishStatus.PARTIAL -> AnswerCategory.PARTIAL
            FinishStatus.INSUFFICIENT_EVIDENCE -> AnswerCategory.INSUFFICIENT_EVIDENCE
            FinishStatus.NEEDS_INPUT -> AnswerCategory.NEEDS_INPUT
        }

    /**
     * Citations for every label cited inline or used as claim support, with source range,
     * document and brain names. Null when an item, manifest entry or range is missing.
     */
    private suspend fun citations(
        finish: ValidatedFinish,
        context: FinalizationContext,
    ): List<MessageCitationDraft>? {
        val claimIds = finish.answer.claims.map { it.claimId }
        val unmarked = claimIds.flatMap { finish.sourceSupports[it].orEmpty() }.map { it.item.label }
        // Inline labels come first, then labels used only as claim support. Each appears once.
        val labels = (finish.citations.map { it.citation.label } + unmarked).distinct()
        // No cited label yields an empty list, not null, so the answer still ships.
        if (labels.isEmpty()) return emptyList()
        // The return null exits citations itself, since map is inline. One unknown label drops all
        // citations.
        val items = labels.map { context.evidence.item(it) ?: return null }
        val rangeByUnit = ranges.of(items.map { it.unitId }.toSet())
        val documents = context.documents.associateBy { it.versionId }
        val manifest = context.manifest.entries.associateBy { it.documentVersionId }
        // An unknown brain name becomes blank.
        val names = brainNames.of(manifest.values.map { it.brainId }.toSet())
        return items.map { item ->
            val entry = manifest[item.versionId] ?: return null
            val range = rangeByUnit[item.unitId] ?: return null

            fun anchorsOf(claimId: String, occurrence: Int): List<CitationAnchor> =
                finish.sourceSupports[claimId].orEmpty()
                    .filter { it.item.label == item.label }
                    .flatMap { it.occurrences }
                    .map { span ->
                        CitationAnchor(
                            occurrence,
                            claimId,
                            item.sourceRevisionId,
                            item.unitId,
                            span.charStart,
                            span.charEnd,
                            integrityHash = CitationAnchor.integrityHashOf(item.textOf(span)),
                        )
                    }

            val instances = finish.citations.filter { it.citation.label == item.label }
            // Without an inline citation, anchors come from every claim this label supports.
            val anchors =
                if (instances.isEmpty()) {
                    // With no inline instance, every anchor gets occurrence 0.
                    claimIds.flatMap { anchorsOf(it, 0) }
                } else {
                    // The occurrence is the index among this label's inline instances, in order.
                    instances.flatMapIndexed { occurrence, binding -> anchorsOf(binding.claimId, occurrence) }
                }
            MessageCitationDraft(
                item.label,
                entry.brainId,
                names[entry.brainId].orEmpty(),
                CitationSource(
                    entry.documentId,
                    item.versionId,
                    documents[item.versionId]?.displayName.orEmpty(),
                    range,
                ),
                anchors,
            )
        }
    }

    private companion object {
        /**
         * Caps issues in the observation, codes in the repair log and presentation errors in
         * diagnostics.
         */
        const val MAX_REPORTED_ISSUES = 24

        const val MAX_ENGINE_FIXES = 3

        const val INVARIANT = "INVARIANT"

        const val FLATTENED_NOTE =
            "Submit one corrected agent.finish_answer with the same content: put every heading and every list item on its own line, with a blank line between blocks."

        const val REPAIR_NOTE = "Submit one corrected agent.finish_answer. This is the only format repair; fix every listed issue."

        const val TABLE_NOTE =
            "Submit one corrected agent.finish_answer with the same content. This is the only format repair. Each table: one header row, then a |---| row with the same number of cells, then every row on its own line, starting with a pipe and with no more cells than the header. No blank line or text line inside a table; write \\| for a pipe inside a cell. The issue names the check that failed: NO_DELIMITER_ROW (rows went on after a blank or text line, or the |---| row is missing), DELIMITER_CELLS (the |---| row has the wrong cell count), ROW_TOO_WIDE:<n> (row n under the header has too many cells)."

        const val ENGINE_CHART = "ENGINE_CHART"

        const val NO_REMAINDER = "NO_REMAINDER"

        private val LINE_CHART = Regex("(?i)\\bline\\b")

        // Issues in engine-made prose that no engine fix can withdraw.
        val ENGINE_INVARIANTS =
            setOf(
                FinishIssueCode.CLAIM_MAP,
                FinishIssueCode.CLAIM_WITHOUT_SUPPORT_ITEMS,
                FinishIssueCode.SOURCE_SUPPORT_INVALID,
                FinishIssueCode.CITATION_UNBOUND,
                FinishIssueCode.CITATION_NOT_IN_SUPPORT,
                FinishIssueCode.CITATION_ON_AUTHORITY_CLAIM,
            )

        /**
         * The spaces or tabs before the bracket are removed with it. Example: "rose [r7k2]."
         * becomes "rose." when r7k2 is a run authority id of this run. An id must be 2 to 16
         * lowercase letters or digits.
         */
        private val BRACKETED_ID = Regex("[ \\t]*\\[([a-z0-9]{2,16})]")
        /**
         * A code name starts with an uppercase letter and is 2 to 64 characters long. For example,
         * "ANSWER_UNITS:X(found=9)" logs as ANSWER_UNITS, and "bad" logs as OTHER.
         */
        val CODE_NAME = Regex("[A-Z][A-Z0-9_]{1,63}")

        const val PRESENTATION_NORMALISED = "PRESENTATION_NORMALISED"

        const val PRESENTATION_INVALID = "PRESENTATION_INVALID"

        const val UNASKED_MAPPED = "UNASKED_MAPPED"

        const val DOUBLE_CHECK_OFF = "DOUBLE_CHECK_OFF"

        const val ENGINE_FIXED = "ENGINE_FIXED"

        const val REVIEW_AFTER_QUESTION = 2
    }
}
