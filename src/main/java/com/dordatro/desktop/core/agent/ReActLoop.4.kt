package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.ConservativeTokenEstimator
import com.dordatro.desktop.core.logging.StepTimings

class ReActLoop(
    private val deps: LoopDependencies,
) {
    private val undelivered = ArrayList<ObservationEnvelope>()
    private var turnTimings: StepTimings? = null
    /** Kind of the model turn currently in progress. */
    private var turnKind: TurnKind? = null
    /**
     * Counts admitted turns across the loop. It is raised only after admission succeeds, so a
     * rejected turn consumes no number and the first turn is 1.
     */
    private var ordinal = 0

    /**
     * Returns the kind actually run, which can differ from the requested one when a decision turn
     * is switched to the finishing turn.
     */
    private suspend fun modelTurn(requested: TurnKind): Pair<TurnKind, AgentModelEvent.Completed> {
        var kind = requested
        val ptimings = turnTimings
        turnKind = kind
        // Each step below is timed into the turn's StepTimings when timings are present.
        val compactStarted = ptimings?.now()
        try {
            compact(force = false)
        } finally {
            if (ptimings != null && compactStarted != null) {
                ptimings.add("compact", ptimings.now() - compactStarted, 0L)
            }
        }
        var request = build(kind)
        val estimateStarted = ptimings?.now()
        var pretoken =
            try {
                deps.estimator(request)
            } finally {
                if (ptimings != null && estimateStarted != null) {
                    ptimings.add("estimate", ptimings.now() - estimateStarted, 0L)
                }
            }
        val admitStarted = ptimings?.now()
        var check =
            try {
                deps.budget.admitModelTurn(kind, pretoken, request.maxOutputTokens)
            } finally {
                if (ptimings != null && admitStarted != null) {
                    ptimings.add("admit", ptimings.now() - admitStarted, 0L)
                }
            }
        // An input-ceiling overrun gets one forced compaction and rebuild before admission is re-checked.
        if (
            check is BudgetCheck.Exceeded &&
                check.bound == RunBound.PER_CALL_INPUT_TOKENS &&
                deps.compactor != null
        ) {
            val forcedCompactStarted = ptimings?.now()
            try {
                compact(force = true)
            } finally {
                if (ptimings != null && forcedCompactStarted != null) {
                    ptimings.add("compact", ptimings.now() - forcedCompactStarted, 0L)
                }
            }
            request = build(kind)
            val reEstimateStarted = ptimings?.now()
            pretoken =
                try {
                    deps.estimator(request)
                } finally {
                    if (ptimings != null && reEstimateStarted != null) {
                        ptimings.add("estimate", ptimings.now() - reEstimateStarted, 0L)
                    }
                }
            check =
                deps.budget.admitModelTurn(kind, pretoken, request.maxOutputTokens)
        }
        // A decision turn that would eat into the reserve is turned into the finishing turn.
        if (check is BudgetCheck.Exceeded && kind == TurnKind.DECISION && isReserveBound(check.bound)) {
            // Finalization must be admitted before the kind changes. If it is refused, this throws
            // and the turn stays a decision turn.
            deps.budget.admitFinalization().orThrow()
            finishNext(check.bound.name, check.bound)
            kind = TurnKind.FINISH
            turnKind = kind
            request = build(kind)
            val finishEstimateStarted = ptimings?.now()
            pretoken =
                try {
                    deps.estimator(request)
                } finally {
                    if (ptimings != null && finishEstimateStarted != null) {
                        ptimings.add("estimate", ptimings.now() - finishEstimateStarted, 0L)
                    }
                }
            check =
                deps.budget.admitModelTurn(kind, pretoken, request.maxOutputTokens)
        }
        // Any overrun still left after forced compaction or the switch to finishing aborts the
        // turn here, before hooks or streaming run.
        check.orThrow()
        ordinal += 1
        val hooksStarted = ptimings?.now()
        try {
            deps.hooks.turnStarted(ordinal, kind)
            // Pending observations are delivered only after the turn-start hook, so hooks see the
            // turn begin first.
            if (undelivered.isNotEmpty()) {
                deliver()
            }
        } finally {
            if (ptimings != null && hooksStarted != null) {
                ptimings.add("turnHooks", ptimings.now() - hooksStarted, 0L)
            }
        }
        val start = deps.nanoTime()
        val streamStarted = ptimings?.now()
        // Snapshot of nanos already booked. Steps the provider records through the request's
        // timings during the stream are subtracted from the wall time. For example, a 900 ms
        // stream with 700 ms recorded books 200 ms here.
        val inProvider = ptimings?.accountedNanos()
        val requestTimings = if (ptimings == null) request else request.copy(timings = ptimings)
        val completed = stream(requestTimings)
        // Stream time not accounted to any recorded step is booked as "providerOther".
        if (ptimings != null && streamStarted != null && inProvider != null) {
            val recorded = ptimings.accountedNanos() - inProvider
            ptimings.add("providerOther", ptimings.now() - streamStarted - recorded)
        }
        // Integer division truncates, so 1_999_999 ns becomes 1 ms.
        val durationMillis = (deps.nanoTime() - start) / 1_000_000
        val settleStarted = ptimings?.now()
        try {
            // This counts UTF-8 bytes, not characters. For example, "héllo" counts as 6.
            val generated =
                completed.text.encodeToByteArray().size + completed.toolCalls.sumOf { utf8(it.arguments) }
            // Output cost is estimated from the generated text and tool-call arguments.
            val completionTokens =
                ConservativeTokenEstimator.tokensForBytes(
                    ConservativeTokenEstimator.ByteClasses(generated, 0L),
                    request.binding.tokenizer,
                )
            deps.budget.completeModelTurn(completed.usage, completionTokens)
            deps.hooks.turnCompleted(
                ordinal,
                kind,
                pretoken,
                completed.usage,
                completionTokens,
                durationMillis,
            )
        } finally {
            if (ptimings != null && settleStarted != null) {
                ptimings.add("settle", ptimings.now() - settleStarted, 0L)
            }
        }
        return kind to completed
    }
}
