package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.ai.agent.AgentMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class ReActLoop(private val deps: LoopDependencies) {

    /**
     * Records are keyed by call id. Rewriting an existing id keeps its original insertion
     * position.
     */
    private val records = LinkedHashMap<String, ObservationRecord>()
    private val shownLabels = HashSet<String>()
    private val guards = CallGuards()
    private val transcript = ArrayList<AgentMessage>()

    /** Passages newly admitted in the last executed batch. */
    private var newPassagesLastBatch: Int? = null
    private var repeatFinishing = false
    private var forceFinish = false
    private var ordinal = 0

    private class Rendered(val text: String, val error: Boolean, val envelope: ObservationEnvelope? = null)

    private suspend fun execute(batch: TurnBatch.Execute, finalization: Boolean) {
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
         * When the budget is exceeded, nothing runs and every plan is rejected, including refused
         * and control calls.
         */
        if (admitted is BudgetCheck.Exceeded) {
            finishNext("DOMAIN_TOOL_CALLS", RunBound.DOMAIN_TOOL_CALLS)
            reject(batch.plans.map { it.call }, "DOMAIN_CALL_BUDGET_EXHAUSTED")
            return
        }

        // Domain calls the guards have already answered are repeats; outside finalization
        // they may finish the loop.
        val repeats = uniqueRuns.filter { !it.descriptor.control && decisions[it.key] is GuardDecision.AlreadyAttempted }
        for (plan in repeats) { deps.hooks.callRepeated(plan.descriptor.id) }
        repeatFinishing = !finalization && finishesOnRepeat(batch, repeats, decisions, domainCalls)
        deps.hooks.callsStarted(runnable.map {
            StartedCall(
                it.key,
                it.descriptor.id,
                it.arguments,
            )
        })
        // All admitted calls start together and are awaited together.
        val results: Map<String, ObservationEnvelope> = coroutineScope {
            // Results are keyed by run key. uniqueRuns makes each key appear once in the map.
            runnable.map { run ->
                async { run.key to run.execute(deps.dispatchTool) }
            }.awaitAll().toMap()
        }

        // Only the calls echoable() keeps are echoed into the transcript, with their results.
        val echoed = echoable(batch.plans.map { it.call }).map { it.id }.toSet()
        val echoedPlans = batch.plans.filter { it.call.id in echoed }
        transcript += AgentMessage.Assistant(
            null,
            echoedPlans.map { it.call },
        )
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
                records[plan.call.id] = ObservationRecord(plan.call.id, it, ordinal, item.text)
            }
            passesAdmitted += fresh
            if (isNews(plan, item.envelope, fresh)) evidenceAccepted = true
            transcript += AgentMessage.ToolResult(plan.call.id, item.text, item.error)
        }

        /**
         * This is overwritten every batch and is 0 when no plan brought a fresh label.
         */
        newPassagesLastBatch = passesAdmitted
        if (!finalization) {
            settleEvidence(evidenceAccepted)
        }
        /**
         * The flag is cleared here, so it holds for one batch only. No repeat finish is requested
         * when forceFinish is already set.
         */
        if (repeatFinishing) {
            repeatFinishing = false
            if (!forceFinish) {
                finishNext("REPEATED_CALL")
                deps.hooks.repeatFinish()
            }
        }
        if (!finalization) settleSearchStreak(echoedPlans)

        // Each distinct domain call settles its guard once, against the earlier result for repeats.
        val settled = HashSet<String>()
        for (plan in batch.plans.filterIsInstance<CallPlan.Run>()) {
            // settled.add() skips later plans with a key already settled, so each guard's after()
            // runs once per batch.
            if (plan.descriptor.control || !settled.add(plan.key)) continue
            val decision = decisions.getValue(plan.key)
            val repeated = decision as? GuardDecision.AlreadyAttempted
            val answer =
                repeated?.previous ?: results.getValue(plan.key)
            guards.after(plan.key, answer, decision is GuardDecision.AlreadyAttempted)
        }
        settleGuards(finalization)

    }

}
