package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import com.dordatro.desktop.core.agent.tools.ObservationStatus
import com.dordatro.desktop.core.agent.tools.ToolId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

class ReActLoop(
    internal val deps: LoopDependencies,
) {
    companion object

    private val guards = CallGuards(limits.maxNoProgressTurns, limits.maxRepeatedCallAttempts)
    private val undelivered = ArrayList<ObservationEnvelope>()
    private val records = LinkedHashMap<String, ObservationRecord>()
    private val usedTools = LinkedHashSet<ToolId>()
    private var forceFinish = false
    private var forcedBy: RunBound? = null
    private var searchOnlyTurns = 0
    private val shownLabels = HashSet<String>()
    private val shownFacts = HashSet<String>()
    private val shownOutcomes = HashSet<String>()
    private var noNewEvidenceTurns = 0
    private var repeatFinishing = false

    private class Rendered(
        val text: String,
        val error: Boolean,
        val envelope: ObservationEnvelope? = null
    )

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

    private fun isNews(plan: CallPlan, envelope: ObservationEnvelope?, freshPassages: Int): Boolean =
        when (plan) {
            is CallPlan.Refused -> shownOutcomes.add("${plan.call.name}|REFUSED|${plan.code}")
            is CallPlan.Run -> {
                val news = envelope != null && showsSomethingNew(envelope)
                // Control tools never count as progress, even when they return something new.
                !plan.descriptor.control && (freshPassages > 0 || news)
            }
        }

    private fun showsSomethingNew(envelope: ObservationEnvelope): Boolean {
        // Every id is added, and only ids not seen before are counted.
        val facts = envelope.productAuthorityIds.count(shownFacts::add)
        // jsonPrimitive throws on a non-primitive value, so a bad code reads as null and still
        // forms part of the outcome key.
        val code = runCatching { envelope.metadata["code"]?.jsonPrimitive?.content }.getOrNull()
        val outcome = shownOutcomes.add("${envelope.tool.value}|${envelope.status}|$code")
        return facts > 0 || outcome
    }

    private fun settleEvidence(progressed: Boolean) {
        noNewEvidenceTurns = if (progressed) 0 else noNewEvidenceTurns + 1
        // Stalling only forces a finish once some evidence has been shown. A run with nothing in
        // hand keeps going.
        val inHand = shownLabels.isNotEmpty() || shownFacts.isNotEmpty()
        if (!forceFinish && inHand &&
            noNewEvidenceTurns >= limits.maxNoNewEvidenceTurns
        ) {
            finishNext("EVIDENCE_STALLED")
            deps.hooks.evidenceStalled(noNewEvidenceTurns)
        }
    }

    private fun settleSearchStreak(plans: List<CallPlan>) {
        val domain = plans.filterIsInstance<CallPlan.Run>().filterNot { it.descriptor.control }
        // A turn with only control calls leaves the streak unchanged.
        if (domain.isEmpty()) return
        searchOnlyTurns =
            if (domain.all { it.descriptor.id.value == "knowledge.search" }) searchOnlyTurns + 1
            else 0
        // A null or zero allowance disables the search-streak finish.
        val allowed = deps.focusedSearchTurns() ?: return
        val inHand = shownLabels.isNotEmpty() || shownFacts.isNotEmpty()
        if (!forceFinish && inHand && allowed >= 1 && searchOnlyTurns >= allowed) {
            finishNext("SEARCH_STREAK")
        }
    }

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
        // Any refused call in the batch rules out finishing on a repeat.
        if (batch.plans.any { it is CallPlan.Refused }) return false
        // Every repeat must point at an earlier result that is still shown in full.
        return repeats.all { plan ->
            val previous = (decisions[plan.key] as? GuardDecision.AlreadyAttempted)?.previous
            // Finishing on a repeat needs every earlier result to be uncompacted. Any compaction
            // keeps the run going.
            previous != null && records[previous.callId]?.level == CompactionLevel.NONE
        }
    }

    // A repeated call may run again when its earlier result was only lightly compacted.
    private fun readAgain(decision: GuardDecision): GuardDecision {
        val previous = (decision as? GuardDecision.AlreadyAttempted)?.previous ?: return decision
        val prior = records[previous.callId] ?: return decision
        val light =
            prior.level == CompactionLevel.LIGHT && prior.envelope.content.any { it.light }
        // While the no-progress guard is tripped, lightly compacted repeats are not run again.
        return if (!light || guards.tripped) decision else GuardDecision.Proceed
    }

    private fun render(
        plan: CallPlan.Run,
        decision: GuardDecision,
        result: ObservationEnvelope?,
        finalization: Boolean
    ): Rendered {
        // A missing result is rendered the same way as a repeated call.
        if (decision is GuardDecision.AlreadyAttempted || result == null) {
            val previous = (decision as? GuardDecision.AlreadyAttempted)?.previous
            return Rendered(alreadyAttempted(plan, previous, repeatFinishing), error = true)
        }
        val readBound =
            deps.readBoundBytes().takeIf { plan.descriptor.id.value == "knowledge.read_source" }
        // The search profile bound never exceeds maxObservationBytes. A read bound replaces that
        // limit rather than being capped by it.
        val profileBound = when {
            plan.descriptor.id.value == "knowledge.search" ->
                minOf(limits.maxSearchObservationBytes, limits.maxObservationBytes)
            readBound != null -> readBound
            else -> limits.maxObservationBytes
        }
        val toolBound = plan.descriptor.outputBoundBytes
        // The tool's own output bound always applies on top of the profile bound.
        val bound = minOf(toolBound, profileBound)
        val addressed =
            plan.descriptor.id.value == "knowledge.search" && result.content.any { it.source != null }
        val ranked = ObservationEnvelope.withoutFollowed(result)
        val boundedRanked = if (addressed) boundedBesideAddress(ranked, bound)
        else ObservationRenderer.renderBounded(ranked, maxInputBytes = bound).envelope
        // Only when withoutFollowed stripped something is the followed content re-attached and
        // reported to the hooks.
        val bounded = if (ranked === result) boundedRanked else {
            ObservationEnvelope.withFollowed(boundedRanked, result) { financeAccepts(it) }
                .also { deps.hooks.contentsFollowed(
                    it.metadata["followed"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                    it.metadata.containsKey("followedLimited"),
                    financeClipped = false,
                ) }
        }
        // A multi-block read that lost extra blocks to the bound is marked OBSERVATION_BOUND, and
        // any error detail is cleared.
        val cutRead = readBound != null && result.content.size > 1 &&
            bounded.omittedBlocks > result.omittedBlocks
        val safe = if (cutRead) {
            bounded.copy(errorDetail = null, errorCode = "OBSERVATION_BOUND")
        } else bounded
        val capped = withoutRepeats(safe)
        val text = ObservationRenderer.render(capped)
        // The budget is charged on the final rendered text. When it is exceeded, the observation
        // is replaced by a refusal and is neither queued nor counted as a used tool.
        if (deps.budget.recordObservation(text.utf8(), finalization) is BudgetCheck.Exceeded) {
            finishNext("OBSERVATION_BYTES", bound = RunBound.OBSERVATION_BYTES)
            val refused = refusal(plan.call.name, "OBSERVATION_BUDGET_EXHAUSTED", null)
            return Rendered(refused, error = true)
        }
        usedTools.add(plan.descriptor.id)
        undelivered += capped
        val failed = capped.status != ObservationStatus.OK && capped.status != ObservationStatus.PARTIAL
        return Rendered(text, error = failed, envelope = capped)
    }

    // Keeps as many passages as fit, together with the sources they point at.
    private fun boundedBesideAddress(result: ObservationEnvelope, bound: Int): ObservationEnvelope {
        var kept = ObservationRenderer.renderBounded(ObservationEnvelope.withoutAddress(result), maxInputBytes = bound)
            .envelope.content.size
        while (true) {
            val cut = if (kept >= result.content.size) result else ObservationEnvelope.droppingAfter(result, kept)
            val loaded = ObservationEnvelope.withSourcesOfKeptPassages(cut)
            // Drops one passage per pass until the passages plus their sources fit
            // maxObservationBytes, not the narrower bound. If 6 passages fit without sources but
            // the text is too large with them, 5 are tried next, then 4, and so on. At zero
            // passages the result is returned whatever its size.
            if (kept == 0 || ObservationRenderer.render(loaded).utf8() <= limits.maxObservationBytes) return loaded
            kept--
        }
    }

    // Empties search blocks whose labels are still visible from earlier turns.
    private fun withoutRepeats(envelope: ObservationEnvelope): ObservationEnvelope {
        if (envelope.tool.value != "knowledge.search") return envelope
        val live = liveLabels()
        // Blocks whose labels are still live are emptied, and alreadyShown records how many. Three
        // blocks with two live labels give alreadyShown = 2.
        val repeats = envelope.content.count { it.label in live }
        if (repeats == 0) return envelope
        val content = envelope.content.map { block ->
            if (block.label !in live) block
            else block.copy(passages = emptyList(), elided = true, caption = "")
        }
        return envelope.copy(
            metadata = JsonObject(envelope.metadata + ("alreadyShown" to JsonPrimitive(repeats))),
            content = content,
        )
    }
}
