package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.BackEdge
import com.dordatro.desktop.core.agent.RunBudget
import com.dordatro.desktop.core.agent.TurnKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The one-revision quality loop. The first review failure earns one revision turn; if the revised
 * answer fails again, the failed droppable units and all unverified units are stripped. A review that
 * judged no units degrades immediately, on any pass.
 */
class ReviewCycle(private val budget: RunBudget) {

    /** Review passes consumed so far. */
    var passes = 0
        /**
         * Only next() changes this and nothing resets it, so one instance covers a single revision
         * cycle.
         */
        private set

    /**
     * Passes are counted before branching, so a Failed result with judged failures remediates on
     * the first call and strips on every later call.
     */
    fun next(result: ReviewResult): ReviewStep {
        passes++
        return when (result) {
            ReviewResult.Passed -> {
                // An accepted answer no longer needs the reserved finalization step.
                budget.releaseFinalizationReserve()
                ReviewStep.Accept
            }
            is ReviewResult.Failed ->
                when {
                    // Unverifiable review degrades, reachable from the first pass.
                    result.failures.isEmpty() -> ReviewStep.Degrade(
                        result.unverified.toSet(),
                        finalizationDiagnosis("REVIEW", unjudgedCodes(result)),
                    )
                    // Second failure: strip.
                    passes > 1 -> {
                        // `unverified` joins the strip set so a still-unjudged unit is not kept.
                        // Only the droppable item types count as dropped units.
                        val codes = result.failures.map { it.verdict.name } +
                                result.failures.flatMap { f -> f.reasons.map { it.name } } +
                                result.failures.map { it.itemType }.filter { it != "UNIT" } +
                                unjudgedCodes(result)
                        // Failures of non-droppable item types still add codes but are never
                        // stripped. Unverified ids are stripped regardless of type.
                        val dropped = result.failures
                            .filter { it.itemType in DROPPABLE_TYPES }
                            .map { it.itemId }
                            .toSet() + result.unverified
                        // With no droppable failures and nothing unverified, the strip set is
                        // empty, yet the diagnosis codes still report the failure.
                        ReviewStep.Degrade(
                            failedUnitIds = dropped,
                            detail = finalizationDiagnosis("REVIEW", codes),
                        )
                    }
                    else -> remediate(result)
                }
        }
    }

    /** Builds the single revision step, optionally preceded by one evidence batch. */
    private fun remediate(result: ReviewResult.Failed): ReviewStep.Remediate {
        // Without an evidence batch the evidence reserve is not needed.
        val evidence = result.needsEvidence
        // This happens before the observation is built. With evidence, the reserve stays held for
        // the batch.
        if (!evidence) budget.releaseEvidenceReserve()
        val observation = buildJsonObject {
            // The note's "only revision" holds because any later Failed result degrades instead of
            // remediating.
            put("code", "REVIEW_FAILED"); put("next", if (evidence) "ONE_EVIDENCE_BATCH_THEN_REVISED_FINISH" else "REVISED_FINISH"); put("note", REMEDIATION_NOTE)
            putJsonArray("failures") {
                result.failures.forEach { failure ->
                    add(buildJsonObject {
                        put("item", failure.itemId); put("verdict", failure.verdict.name)
                        put("reasons", JsonArray(failure.reasons.map { JsonPrimitive(it.name) }))
                    })
                }
            }
        }.toString()
        // Both paths carry the same observation; only the permitted turn kinds and the back edge
        // differ.
        return if (evidence) ReviewStep.Remediate(
            observation = observation,
            turns = listOf(TurnKind.EVIDENCE_DECISION, TurnKind.REVISED_FINISH),
            backEdge = BackEdge.MISSING_EVIDENCE,
        ) else ReviewStep.Remediate(
            observation = observation,
            turns = listOf(TurnKind.REVISED_FINISH),
            backEdge = BackEdge.SEMANTIC_REMEDIATION,
        )
    }

    /** Diagnostic codes for units the reviewer did not judge: `UNVERIFIED` when any unit is
     *  unverified, plus one `UNCONFIRMED_` code per unconfirmed entry. */
    private fun unjudgedCodes(result: ReviewResult.Failed): List<String> = listOfNotNull(UNVERIFIED.takeIf { result.unverified.isNotEmpty() }) +
            result.unconfirmed.map { "UNCONFIRMED_$it" }

    private companion object {
        const val UNVERIFIED = "UNVERIFIED"
        // Only these item types are stripped; the whole-batch case arrives via `unverified`.
        val DROPPABLE_TYPES = setOf("UNIT", "COVERAGE_STATEMENT")
        const val REMEDIATION_NOTE = "Revise the whole answer. The revision is re-validated and fully re-reviewed; " +
                "this is the only revision."
    }
}
