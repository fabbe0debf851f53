package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.agent.AgentUsage
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.settings.RunProfileConfig
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Admits every model turn and domain call, tracks input and output tokens separately and reserves
 * finalization capacity. Time is read from the injected clock.
 */
class RunBudget(
    profile: RunProfile,
    private val perCallInputCeiling: Int,
    private val perResponseOutputCeiling: Int,
    private val clock: Clock,
    val startedAt: Instant = clock.instant(),
    reviewMayApply: Boolean = true,
    private val supportMapMayApply: Boolean = true,
) {
    companion object {
        /** Turns kept for the finish decision and one repair. */
        const val FINISH_AND_REPAIR_TURNS = 2
        /** An evidence batch can contain at most four top-level non-finish calls. */
        const val EVIDENCE_BATCH_CALL_SLOTS = 4
        private const val PERCENT = 100L
        const val MILLIS_PER_SECOND = 1000L

        /** Constructs a budget whose per-call ceilings come from the model binding. */
        fun forBinding(
            profile: RunProfile,
            binding: ModelBinding,
            clock: Clock,
            reviewMayApply: Boolean = true,
            supportMapMayApply: Boolean = true,
        ): RunBudget {
            // startedAt defaults to the clock's instant at construction.
            return RunBudget(
                profile = profile,
                perCallInputCeiling = binding.maxInputTokens,
                perResponseOutputCeiling = binding.maxOutputTokens,
                clock = clock,
                reviewMayApply = reviewMayApply,
                supportMapMayApply = supportMapMayApply,
            )
        }
    }

    /** The profile currently in force. */
    var profile: RunProfile = profile
        private set
    /**
     * Every limit follows the current profile, so an upgrade changes all bounds at once.
     */
    private val limits: RunProfileConfig get() = profile.limits

    /**
     * Switches to the Deep source profile. The previous profile is restored when the finalization
     * reserve no longer fits under the new one.
     */
    fun upgradeTo(next: RunProfile): BudgetCheck {
        // Only an upgrade to Deep source is accepted. Any other kind throws before state changes.
        require(next.kind == RunProfileKind.DEEP_SOURCE) { "profiles are never downgraded" }
        val previous = profile
        profile = next
        val check = admitFinalization()
        // The rollback restores the old limits too, because limits are read through profile.
        if (check is BudgetCheck.Exceeded) profile = previous
        return check
    }
    /** Model turns already admitted. */
    var modelTurns: Int = 0
        private set
    /** Top-level domain calls already admitted. Batch entries count individually. */
    var domainToolCalls: Int = 0
        private set
    /** Estimated or reported input tokens charged against the run. */
    var inputTokens: Long = 0
        private set
    /** The input estimate of the last admitted non-verifier model turn. */
    var lastLoopTurnInputTokens: Long = 0
        private set
    /** Input tokens still available to the run. */
    val inputHeadroom: Long get() = limits.maxInputTokens - inputTokens
    /** Estimated or reported output tokens charged against the run. */
    var outputTokens: Long = 0
        private set
    /** Observation bytes admitted so far. */
    var observationBytes: Long = 0
        private set
    /** Exact-ledger bytes admitted so far. */
    var ledgerBytes: Long = 0
        private set
    /** Serialized run-state bytes admitted so far. */
    var runStateBytes: Long = 0
        private set

    /** Provider-reported input tokens, separate from conservative local admission charges. */
    private var reportedPromptTokens: Long = 0
    /** Provider-reported output tokens, separate from conservative local admission charges. */
    private var reportedCompletionTokens: Long = 0
    /** Provider-reported cached input tokens. */
    private var cachedPromptTokens: Long = 0

    /** Whether the worst-path review finalization is still reserved. */
    private var reviewReserved: Boolean = reviewMayApply
    /** Whether the domain call and observation slots for one evidence batch are still reserved. */
    private var evidenceSlotsReserved: Boolean = reviewMayApply
    /** Whether finalization work remains reserved. */
    private var finalizationReserved: Boolean = true

    /** Input charged for a currently reserved model turn but not yet completed. */
    private var provisionalInput: Long = 0
    /** Output charged for a currently reserved model turn but not yet completed. */
    private var provisionalOutput: Long = 0

    /**
     * The open pause interval, if any. Held under [pauseLock]; two racing pause callers must not
     * both observe it absent and reset it to distinct instants.
     */
    private var pausedSince: Instant? = null

    /** Paused milliseconds excluded from the wall-clock budget. */
    private var pausedTotalMillis: Long = 0

    /**
     * Mirrors whether pausedSince is set. It is only written under pauseLock.
     */
    private val pausedState = MutableStateFlow(false)

    private val pauseLock = Any()

    /** Whether the run is currently paused. */
    val paused: StateFlow<Boolean> get() = pausedState

    fun pause() {
        // A repeated pause keeps the first start instant, so paused time is not lost or double
        // counted.
        synchronized(pauseLock) { if (pausedSince == null) {
            pausedSince = clock.instant()
            pausedState.value = true
        } }
    }

    /**
     * Resume without an open pause does nothing.
     */
    fun resume() = synchronized(pauseLock) { pausedSince?.let { since ->
        pausedTotalMillis += clock.instant().toEpochMilli() - since.toEpochMilli()
        pausedSince = null
        pausedState.value = false } }

    /** Turns reserved for support mapping when it may apply. */
    private val supportMapTurns get() = if (supportMapMayApply) 4 else 0

    /** The turns kept free for finishing, at most one repair and support mapping. */
    val reservedTurns: Int get() = when {
        // A released finalization reserve overrides the review flag, so order matters here.
        !finalizationReserved -> 0
        reviewReserved -> profile.worstPathFinalizationTurns
        else -> FINISH_AND_REPAIR_TURNS + supportMapTurns
    }

    /**
     * The output tokens kept free for finalization: the profile's worst-path output while the review
     * is reserved, otherwise the finish, repair and support-map responses.
     */
    val reservedOutputTokens: Int get() = when {
        !finalizationReserved -> 0
        reviewReserved -> profile.worstPathFinalizationOutputTokens
        else -> FINISH_AND_REPAIR_TURNS * limits.maxFinishResponseTokens + supportMapTurns *
            limits.supportMapResponseTokens()
    }

    /** The input tokens kept free so finishing and one full-context repair can still run. */
    fun reservedInputTokens(turnInputTokens: Long): Long =
        if (finalizationReserved) 2 * turnInputTokens else 0
    /** Domain calls kept free for one evidence batch. */
    val reservedDomainCalls: Int
        get() = if (evidenceSlotsReserved) EVIDENCE_BATCH_CALL_SLOTS else 0
    /** Observation bytes kept free for one evidence batch. */
    val reservedObservationBytes: Long
        get() = if (evidenceSlotsReserved) EVIDENCE_BATCH_CALL_SLOTS.toLong() *
            limits.maxObservationBytes else 0

    /** Releases the finish, repair, review and evidence reservations. */
    fun releaseFinalizationReserve() {
        // One-way. Nothing in this class re-reserves after release.
        finalizationReserved = false
        reviewReserved = false
        evidenceSlotsReserved = false
    }

    /** Releases only the top-level evidence slots. */
    fun releaseEvidenceReserve() { evidenceSlotsReserved = false }

    /** Elapsed run time in milliseconds, credited for any time spent paused. */
    fun elapsedMillis(): Long = synchronized(pauseLock) {
        val now = clock.instant().toEpochMilli()
        // An open pause is credited up to now, so elapsed time stays frozen while paused.
        val openPause = pausedSince?.let { now - it.toEpochMilli() } ?: 0
        now - startedAt.toEpochMilli() - pausedTotalMillis - openPause
    }

    /** Milliseconds still available in the wall-clock budget, credited for pause time. */
    fun remainingMillis(): Long =
        limits.maxWallClockSeconds * MILLIS_PER_SECOND - elapsedMillis()

    /**
     * Milliseconds kept free for finalization. Like the turn and token reserves, it is
     * relinquished when [releaseFinalizationReserve] has run.
     */
    val reservedMillis: Long
        get() = if (finalizationReserved) {
            // Clamped to the config range before use. With 600 seconds and 10 percent, this
            // reserves 60000 ms.
            val share = limits.wallClockReservePercent.coerceIn(RunProfileConfig.WALL_CLOCK_RESERVE_PERCENT_RANGE)
            limits.maxWallClockSeconds * MILLIS_PER_SECOND * share / PERCENT
        } else 0L

    /**
     * Whether the time limit has passed. Exploring turns must leave the reserved time free;
     * other turns may spend it.
     */
    private fun timeExhausted(exploring: Boolean): Boolean =
        remainingMillis() <= 0 || (exploring && remainingMillis() < reservedMillis)

    /** The deadline for one tool call, clipped to what the run has left. */
    fun toolTimeoutMillis(): Long =
        minOf(limits.maxToolDurationSeconds * MILLIS_PER_SECOND, maxOf(0L, remainingMillis()))

    /**
     * The largest output the provider may produce for [kind]: the per-call ceiling, further capped
     * by that decision's own size.
     */
    fun maxOutputFor(kind: TurnKind): Int {
        val sizeCap = when (kind) {
            TurnKind.DECISION, TurnKind.EVIDENCE_DECISION -> limits.maxDecisionResponseTokens
            TurnKind.FINISH, TurnKind.FORMAT_REPAIR, TurnKind.REVISED_FINISH -> limits.maxFinishResponseTokens
            TurnKind.MAP_SUPPORTS -> limits.supportMapResponseTokens()
            TurnKind.VERIFIER -> limits.maxVerifierResponseTokens
        }
        // The binding's per-response ceiling wins when it is smaller than the profile's size for
        // this kind.
        return minOf(perResponseOutputCeiling, sizeCap)
    }

    /**
     * Tries to admit one model turn before it is sent. General exploration must leave room for
     * finishing and at most one repair. [kind] selects that decision's own output cap.
     */
    fun admitModelTurn(
        kind: TurnKind,
        estimatedInputTokens: Long,
        maxOutputTokens: Int = maxOutputFor(kind),
    ): BudgetCheck {
        // Only DECISION is exploring. Other kinds, including EVIDENCE_DECISION, may spend the
        // reserves.
        val exploring = kind == TurnKind.DECISION
        val turnsLeft = limits.maxModelTurns - modelTurns
        val outputLeft = limits.maxOutputTokens - outputTokens
        val inputLeft = limits.maxInputTokens - inputTokens
        // The first failing bound is the one reported, so wall clock wins over turn, input and
        // output limits.
        val check = when {
            timeExhausted(exploring) -> exceeded(RunBound.WALL_CLOCK, AgentErrorCode.AGENT_RUN_TIMEOUT)
            // An exploring turn needs room for itself plus every reserved turn, hence the extra
            // one.
            turnsLeft < 1 || (exploring && turnsLeft - 1 < reservedTurns) ->
                exceeded(RunBound.MODEL_TURNS, AgentErrorCode.AGENT_STEP_LIMIT)
            estimatedInputTokens > perCallInputCeiling ->
                exceeded(RunBound.PER_CALL_INPUT_TOKENS, AgentErrorCode.AGENT_CONTEXT_LIMIT)
            // An exploring turn must leave twice its own estimate unspent. With 10000 left, 3000
            // passes (7000 ≥ 6000), but 3500 fails (6500 < 7000).
            estimatedInputTokens > inputLeft ||
                (exploring && inputLeft - estimatedInputTokens < reservedInputTokens(estimatedInputTokens)) ->
                exceeded(RunBound.INPUT_TOKENS, AgentErrorCode.AGENT_STEP_LIMIT)
            maxOutputTokens > outputLeft ||
                (exploring && outputLeft - maxOutputTokens < reservedOutputTokens) ->
                exceeded(RunBound.OUTPUT_TOKENS, AgentErrorCode.AGENT_STEP_LIMIT)
            else -> BudgetCheck.Ok
        }
        // Counters move only on Ok. Provisional values are overwritten, so each admission must be
        // completed before the next one.
        if (check is BudgetCheck.Ok) {
            // Verifier turns are excluded so the value keeps tracking the main loop's context
            // size.
            if (kind != TurnKind.VERIFIER) lastLoopTurnInputTokens = estimatedInputTokens
            modelTurns += 1
            provisionalInput = estimatedInputTokens
            provisionalOutput = maxOutputTokens.toLong()
            inputTokens += provisionalInput
            outputTokens += provisionalOutput
        }
        return check
    }

    /** Reconciles the admitted turn with provider usage or the completed stream estimate. */
    fun completeModelTurn(usage: AgentUsage?, outputEstimateTokens: Long) {
        val promptReported = usage?.promptTokens ?: 0L
        val completionReported = usage?.completionTokens ?: 0L
        // Input charged is never lowered below the admission estimate, only raised to a larger
        // reported count.
        val inputCharged = maxOf(provisionalInput, promptReported)
        // Output is the stream estimate capped at the admitted maximum, raised to any reported
        // count. With 2000 admitted, an estimate of 600 and no usage, 600 is charged and 1400 is
        // returned. A report of 2500 charges 500 more.
        val outputCharged = maxOf(
            minOf(outputEstimateTokens, provisionalOutput), completionReported,
        )
        inputTokens += inputCharged - provisionalInput
        outputTokens += outputCharged - provisionalOutput
        reportedPromptTokens += promptReported
        reportedCompletionTokens += completionReported
        cachedPromptTokens += usage?.cachedPromptTokens ?: 0L
        provisionalInput = 0
        provisionalOutput = 0
    }

    /**
     * Checks that the finalization reserve still fits. An exact finish estimate replaces the fixed
     * finish size in the required output, never adds to it.
     */
    fun admitFinalization(
        exactFinishEstimateTokens: Long? = null,
        quotaRemainingTokens: Long? = null,
    ): BudgetCheck {
        val finishMax = limits.maxFinishResponseTokens.toLong()
        // Clamped into 0..finishMax, so an exact estimate can only shrink the finish share, never
        // enlarge it.
        val initialFinish = exactFinishEstimateTokens?.coerceIn(0, finishMax) ?: finishMax
        // A smaller exact estimate lowers what must fit. With a reserve of 6000 (2×1000 finish
        // plus 4×1000 map) and finishMax 1000, an exact 300 requires 5300.
        val required = reservedOutputTokens.toLong() - finishMax + initialFinish
        val callsLeft = limits.maxDomainToolCalls - domainToolCalls
        val bytesLeft = limits.maxAggregateObservationBytes - observationBytes
        return when {
            remainingMillis() <= 0 -> exceeded(RunBound.WALL_CLOCK, AgentErrorCode.AGENT_RUN_TIMEOUT)
            // Strict comparisons, so remaining capacity exactly equal to the reserve still passes.
            limits.maxModelTurns - modelTurns < reservedTurns -> finalizationBudget()
            limits.maxOutputTokens - outputTokens < required -> finalizationBudget()
            callsLeft < reservedDomainCalls || bytesLeft < reservedObservationBytes ->
                finalizationBudget()
            // The account quota already cannot cover the required output.
            quotaRemainingTokens != null && quotaRemainingTokens < required ->
                exceeded(RunBound.ACCOUNT_QUOTA, AgentErrorCode.AGENT_FINALIZATION_BUDGET)
            else -> BudgetCheck.Ok
        }
    }

    /** Admits [count] top-level domain calls. Valid batch entries reserve by entry count, not batch. */
    fun admitDomainCalls(count: Int, finalization: Boolean = false): BudgetCheck {
        val left = limits.maxDomainToolCalls - domainToolCalls
        // Finalization calls skip the reserve and may spend the held slots.
        val reserve = if (finalization) 0 else reservedDomainCalls
        // Rejected calls are not counted, and a count of zero always fits when the reserve does.
        if (left - count < reserve) return exceeded(RunBound.DOMAIN_TOOL_CALLS, AgentErrorCode.AGENT_STEP_LIMIT)
        domainToolCalls += count
        return BudgetCheck.Ok
    }

    /** Counts bytes before appending an observation so the reserved observation bytes stay free. */
    fun recordObservation(bytes: Int, finalization: Boolean = false): BudgetCheck {
        val left = limits.maxAggregateObservationBytes - observationBytes
        // Finalization observations may consume the reserved bytes.
        val reserve = if (finalization) 0 else reservedObservationBytes
        // A rejected observation leaves observationBytes unchanged, so the caller must not append
        // it.
        if (left - bytes < reserve) return exceeded(RunBound.OBSERVATION_BYTES, AgentErrorCode.AGENT_CONTEXT_LIMIT)
        observationBytes += bytes
        return BudgetCheck.Ok
    }

    fun recordLedgerBytes(delta: Long): BudgetCheck {
        // No reserve applies here. Reaching the limit exactly is allowed, and a rejected delta is
        // not recorded.
        if (ledgerBytes + delta > limits.maxExactLedgerBytes) {
            return exceeded(RunBound.LEDGER_BYTES, AgentErrorCode.AGENT_RUN_STATE_LIMIT)
        }
        ledgerBytes += delta
        return BudgetCheck.Ok
    }

    fun recordRunStateBytes(delta: Long): BudgetCheck {
        // Same rule as ledger bytes: equality passes, and rejection leaves the total unchanged.
        if (runStateBytes + delta > limits.maxRunStateBytes) {
            return exceeded(RunBound.RUN_STATE_BYTES, AgentErrorCode.AGENT_RUN_STATE_LIMIT)
        }
        runStateBytes += delta
        return BudgetCheck.Ok
    }

    /**
     * Only elapsedMillis is read under pauseLock. Counters are copied as they stand.
     */
    fun snapshot(): RunBudgetSnapshot = RunBudgetSnapshot(
        modelTurns = modelTurns,
        domainToolCalls = domainToolCalls,
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        reportedPromptTokens = reportedPromptTokens,
        reportedCompletionTokens = reportedCompletionTokens,
        cachedPromptTokens = cachedPromptTokens,
        observationBytes = observationBytes,
        ledgerBytes = ledgerBytes,
        runStateBytes = runStateBytes,
        elapsedMillis = elapsedMillis(),
    )

    private fun exceeded(bound: RunBound, code: AgentErrorCode) = BudgetCheck.Exceeded(bound, code)

    private fun finalizationBudget() =
        exceeded(RunBound.FINALIZATION_RESERVE, AgentErrorCode.AGENT_FINALIZATION_BUDGET)
}
