/*
 * Decides whether a validated finish is reviewed or skipped. `decide` runs every check in
 * `reasons` and returns a review with all reasons found; when none applies, it returns a skip
 * whose proof names the single text unit. `proveTrustedLocal` is a separate path that checks only
 * the request and the recognized product question, not a finish. Both paths build a
 * `RequestSentinel` from the request and the shared `ids`, so each decision is tied to the request
 * it judged.
 */
package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.RequestConstraints
import com.dordatro.desktop.core.agent.RequestMode
import com.dordatro.desktop.core.agent.ResolvedCurrentRequest
import com.dordatro.desktop.core.agent.ledger.CriticalFeature
import com.dordatro.desktop.core.agent.ledger.Obligation
import com.dordatro.desktop.core.agent.ledger.RunIds
import com.dordatro.desktop.core.product.ExactProductQuestion
import java.text.Normalizer

/**
 * Decides whether a validated finish needs review: every reason found is returned, and when none
 * applies the skip carries an engine-supported proof.
 */
class ReviewTrigger(private val ids: RunIds) {

    /** Reviews when any reason applies; otherwise skips with a proof bound to the single text unit. */
    fun decide(
        finish: ValidatedFinish,
        request: ResolvedCurrentRequest,
        mode: RequestMode,
        obligations: List<Obligation>,
    ): ReviewDecision {
        val sentinel = RequestSentinel.of(request, ids)
        val reasons = reasons(finish, request, mode, obligations)
        if (reasons.isNotEmpty()) return ReviewDecision.Review(sentinel, reasons)
        // This cast cannot fail here: with no reasons, `extractive` returned true, and that needs
        // exactly one unit of type `AnswerUnit.Text`.
        val unit = finish.units.single() as AnswerUnit.Text
        val proof = EngineSupportedProof(
            sentinel = sentinel,
            skipClass = SkipClass.EXTRACTIVE_SINGLE_TARGET,
            recognizerVersion = 1,
            unitId = unit.id,
        )
        return ReviewDecision.Skip(sentinel, proof)
    }

    /**
     * Trusted local skip: only for a recognized product question whose request carries no prior
     * fragments, no references and only default constraints.
     */
    fun proveTrustedLocal(
        request: ResolvedCurrentRequest,
        question: ExactProductQuestion?,
    ): ReviewDecision.Skip? {
        // Constraints are compared by equality against a default-built `RequestConstraints`, so
        // any non-default value refuses the skip. A null result means no trusted skip, not a
        // review decision.
        if (question == null || request.priorFragments.isNotEmpty() ||
            request.resolvedReferences.isNotEmpty() || request.unresolvedReferences.isNotEmpty() ||
            request.constraints != RequestConstraints()) return null
        val sentinel = RequestSentinel.of(request, ids)
        return ReviewDecision.Skip(
            sentinel,
            EngineSupportedProof(sentinel, SkipClass.TRUSTED_LOCAL_PRODUCT, TRUSTED_LOCAL_RECOGNIZER_VERSION),
        )
    }

    private fun reasons(
        finish: ValidatedFinish,
        request: ResolvedCurrentRequest,
        mode: RequestMode,
        obligations: List<Obligation>,
    ): Set<ReviewReason> {
        val r = mutableSetOf<ReviewReason>()
        if (mode != RequestMode.FOCUSED) r += ReviewReason.WHOLE_SOURCE_OR_SYNTHESIS
        // Sources are counted by `versionId` across the supports of every claim. Supports from
        // versions a, a and b give the set {a, b} of size 2, so `MULTI_SOURCE` is added.
        val documents = finish.sourceSupports.values.flatten().map { it.item.versionId }.toSet()
        if (documents.size > 1) r += ReviewReason.MULTI_SOURCE
        if (!SingleTargetRecognizer.isSingleTarget(request)) r += ReviewReason.REQUEST_NOT_SINGLE_TARGET
        if (fidelitySensitive(finish)) r += ReviewReason.FIDELITY_SENSITIVE
        if (obligations.isNotEmpty()) r += ReviewReason.AGENDA_OBLIGATIONS
        if (finish.payload.coverageStatement != null) r += ReviewReason.COVERAGE_CLAIM
        if (citationDense(finish)) r += ReviewReason.CITATION_DENSE_STRUCTURE
        // Only non-empty support lists count as an authority claim; a claim mapped to an empty
        // list does not.
        if (finish.productSupports.values.any { it.isNotEmpty() } || finish.runSupports.values.any { it.isNotEmpty() })
            r += ReviewReason.AUTHORITY_CLAIM
        if (finish.claimMap.unmapped(finish.units).isNotEmpty()) r += ReviewReason.UNMAPPED_UNIT
        if (!extractive(finish)) r += ReviewReason.NOT_EXTRACTIVE
        if (finish.payload.status != FinishStatus.ANSWERED) r += ReviewReason.NOT_ANSWERED_STATUS
        return r
    }

    private fun fidelitySensitive(finish: ValidatedFinish): Boolean {
        // A nonzero `scan` result means a critical feature was found. Both the answer's text units
        // and every cited occurrence are checked, so a hit on either side is enough.
        val answer = finish.units.filterIsInstance<AnswerUnit.Text>()
            .any { CriticalFeature.scan(finish.answer.textOf(it.range)) != 0 }
        val cited = finish.sourceSupports.values.flatten().any { resolved ->
            resolved.occurrences.any { CriticalFeature.scan(resolved.item.textOf(it)) != 0 }
        }
        return answer || cited
    }

    /** More than one citation inside a list item or table: structured delivery shape, reviewed. */
    private fun citationDense(finish: ValidatedFinish): Boolean {
        val structured = finish.answer.blocks.filter { it is MdBlock.ListItem || it is MdBlock.Table }
        val markers = finish.citations.count { binding ->
            structured.any { it.range.covers(binding.citation.range) }
        }
        // The count runs over all list items and tables together, so one citation in each of two
        // list items also reaches 2.
        return markers >= 2
    }

    private fun extractive(finish: ValidatedFinish): Boolean {
        val unit = finish.units.singleOrNull() as? AnswerUnit.Text ?: return false
        // Only sentence and list-item units can be extractive; other kinds always get
        // `NOT_EXTRACTIVE`.
        if (unit.kind != AnswerUnitKind.SENTENCE && unit.kind != AnswerUnitKind.LIST_ITEM) return false
        val run = unit.semantic.singleOrNull() ?: return false
        val claimId = finish.claimMap.claimByUnit[unit.id] ?: return false
        val supports = finish.sourceSupports[claimId].orEmpty()
        if (supports.isEmpty()) return false
        // All occurrences of all supports are joined with single spaces, so an answer that quotes
        // several cited fragments in order can still match.
        val cited = supports.joinToString(" ") { resolved ->
            resolved.occurrences.joinToString(" ") { resolved.item.textOf(it) }
        }
        // Both sides are compared after `normalize`, so layout differences in whitespace and
        // Unicode composition do not count as changes to the wording.
        return normalize(finish.answer.textOf(run)) == normalize(cited)
    }

    /**
     * NFC form, trimmed, with each whitespace run made one space: "a\n  b " becomes "a b".
     */
    private fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFC).trim().replace(Regex("\\s+"), " ")

    companion object {
        // Stamped into trusted-local proofs; `decide` writes its own recognizer version as the
        // literal 1.
        const val TRUSTED_LOCAL_RECOGNIZER_VERSION = 1
    }
}
