package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.settings.TurnPlannerConfig
import java.util.concurrent.CancellationException

/**
 * Decides whether a turn is planned, runs the planner for admitted turns and feeds the outcome back
 * to the circuit breaker.
 */
class TurnPlanning(
    private val config: TurnPlannerConfig,
    private val planner: TurnPlanner,
    private val breaker: PlannerCircuitBreaker,
) {
    private val digests = ConversationDigestBuilder(config.digest)

    /** The result of the admission gates. */
    private sealed interface Gate {
        /** Planning is skipped; the result is final. */
        class Done(val result: PlanningResult) : Gate

        /** Planning may run. [recovery] marks a recovery probe granted by the breaker. */
        class Admitted(
            val binding: ModelBinding,
            val key: PlannerKey,
            val stamp: BypassStamp,
            val recovery: Boolean,
        ) : Gate
    }

    /**
     * Every admitted recovery probe ends in exactly one breaker.recovered call. That call comes
     * from the digest fallback, the cancellation path, the egress check, or report.
     */
    suspend fun plan(turn: PlannerTurn): PlanningResult {
        val admitted = when (val gate = admit(turn)) {
            is Gate.Done -> return gate.result
            is Gate.Admitted -> gate
        }
        val key = admitted.key
        val recovery = admitted.recovery
        val digest = digest(turn, admitted.binding)
            ?: run {
                // A digest that is too large never reached the model: close any recovery without a verdict.
                if (recovery) breaker.recovered(key, null)
                return PlanningResult(
                    PlanOutcome.Fallback(FallbackReason.DIGEST_TOO_LARGE),
                    breaker.state(key),
                    recovery,
                )
            }

        // The last argument accepts a source handle only when turn.handles resolves it.
        val request = PlannerRequest(
            digest,
            turn.literals,
            admitted.binding,
            turn.provider,
            turn.egress,
            { handle -> turn.handles.source(handle) != null },
        )
        val outcome = try {
            planner.plan(request)
        } catch (e: CancellationException) {
            // A cancelled probe is not evidence either way: close the recovery without a verdict,
            // then let the cancellation propagate.
            if (recovery) breaker.recovered(key, null)
            throw e
        }

        // An egress refusal never reached the model, so it does not close a recovery as evidence.
        val reached = !(outcome is PlanOutcome.Fallback && outcome.reason == FallbackReason.EGRESS_REFUSED)
        // Only an egress refusal is treated as unreached. Outside recovery, even that outcome goes
        // to report and is recorded.
        when {
            recovery && !reached -> breaker.recovered(key, null)
            else -> report(key, admitted.stamp, PlannerCallResult.of(outcome), recovery)
        }
        // The state is read after reporting, so it already reflects this outcome.
        return PlanningResult(outcome, breaker.state(key), recovery)
    }

    /** Gates in order: thread, choice click, model route, then the breaker. */
    private fun admit(turn: PlannerTurn): Gate {
        // These checks run before any model or breaker lookup, so a bypass here never touches
        // breaker state.
        if (!turn.inThread) return done(PlanOutcome.Bypassed(BypassReason.FIRST_TURN))
        if (turn.choiceClick) return done(PlanOutcome.Bypassed(BypassReason.CHOICE_SELECTION))

        val binding = when (val model = turn.model) {
            PlannerModel.NotPlanned ->
                return done(PlanOutcome.Bypassed(BypassReason.ROUTE_NOT_PLANNED))
            PlannerModel.AliasAbsent ->
                return done(PlanOutcome.Fallback(FallbackReason.ALIAS_ABSENT))
            is PlannerModel.Selected -> model.binding
        }

        // Breaker state is kept per route, endpoint and model, so two models on one endpoint trip
        // independently.
        val key = PlannerKey(binding.route, binding.endpointIdentity, binding.modelId)
        // A change in either the policy hash or the catalog revision yields a different stamp.
        val stamp = BypassStamp(binding.policyHash, binding.catalogRevision)
        val reason = when (breaker.admit(key, stamp)) {
            BreakerDecision.Plan -> return Gate.Admitted(binding, key, stamp, recovery = false)
            BreakerDecision.Recover -> return Gate.Admitted(binding, key, stamp, recovery = true)
            BreakerDecision.Bypassed -> FallbackReason.BYPASS_CACHED
            BreakerDecision.Open -> FallbackReason.BREAKER_OPEN
        }
        // Breaker-driven fallbacks carry the current state, and recovery is false because no probe
        // was granted.
        return Gate.Done(PlanningResult(PlanOutcome.Fallback(reason), breaker.state(key), false))
    }

    /**
     * Results built here carry null state because the breaker was never consulted.
     */
    private fun done(outcome: PlanOutcome): Gate.Done = Gate.Done(PlanningResult(outcome, null, false))

    /** Builds the digest against this model's token room and tokenizer; null when it does not fit. */
    private fun digest(turn: PlannerTurn, binding: ModelBinding): ConversationDigest? {
        val result =
            digests.build(
                DigestInput(
                    turn.message,
                    turn.priorTurns,
                    turn.handles,
                    turn.scope.citedLanguages,
                    turn.choices,
                    turn.scope.summary,
                ),
                ModelTurnPlanner.digestTokenRoom(binding),
                binding.tokenizer,
            )
        // Any result other than Built becomes null, which plan reports as DIGEST_TOO_LARGE.
        return (result as? DigestBuild.Built)?.digest
    }

    /** Feeds one outcome back to the breaker. */
    private fun report(
        key: PlannerKey,
        stamp: BypassStamp,
        result: PlannerCallResult,
        recovery: Boolean,
    ) {
        // Ordinary calls are recorded. Recovery probes close through recovered instead, and only
        // REFUSED is also recorded.
        if (!recovery) {
            breaker.record(key, stamp, result)
            return
        }
        when (result) {
            PlannerCallResult.OK -> breaker.recovered(key, true)
            // A neutral outcome counts as a successful probe.
            PlannerCallResult.NEUTRAL -> breaker.recovered(key, true)
            // A failed probe does not close the key.
            PlannerCallResult.FAILURE -> breaker.recovered(key, false)
            // A refusal fails the probe and is also recorded against the stamp.
            PlannerCallResult.REFUSED -> {
                breaker.recovered(key, false)
                breaker.record(key, stamp, result)
            }
        }
    }
}
