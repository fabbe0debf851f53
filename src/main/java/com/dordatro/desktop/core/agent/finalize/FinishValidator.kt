/*
 * Checks a parsed `finish` call in a fixed order, and every step writes to one shared, mutable
 * issue list. First it checks the answer size, then the unit partition and the claim map, then
 * source, product and run supports, citation ownership, the numbers in run-authority-only claims,
 * coverage and the choice set. Only the partition and claim-map steps return at once; they return
 * the issues gathered so far plus one final issue. Each later helper reports into the list and
 * returns what it resolved, with rejected entries dropped. If the list is empty at the end, those
 * results are bundled into a `ValidatedFinish`.
 */
package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.ledger.AuthorityCheck
import com.dordatro.desktop.core.agent.ledger.ChoiceSet
import com.dordatro.desktop.core.agent.ledger.ChoiceSetCheck
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityCheck
import com.dordatro.desktop.core.agent.ledger.RunAuthorityItem
import com.dordatro.desktop.core.agent.ledger.RunAuthorityKind
import com.dordatro.desktop.core.agent.ledger.SupportResolution
import com.dordatro.desktop.core.product.ProductAuthorityItem
import com.dordatro.desktop.core.settings.RunProfileConfig

import java.math.BigDecimal

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Validates a `finish` call against ledger state.
 *
 * It joins the canonical answer with the agent's structural claim-support
 * bindings, then verifies every claim against the evidence,
 * product-authority, run-authority, citation, coverage and choice-set
 * ledgers. Apart from unit-partition and claim-map failures, which stop
 * validation early, every problem found is reported.
 */
class FinishValidator(
    private val limits: RunProfileConfig,
) {
    /**
     * The partitioner is built once per validator from `limits.maxAnswerUnits`, the same maximum
     * that `unitsReference` reports.
     */
    private val partitioner = AnswerUnitPartitioner(limits.maxAnswerUnits)

    /**
     * @param payload the parsed `finish` arguments.
     * @param answer the canonical answer the payload's positions index into.
     * @param ledgers the read-only ledgers and revision seams.
     */
    fun validate(
        payload: FinishPayload,
        answer: CanonicalAnswer,
        ledgers: FinalizationLedgers,
    ): FinishValidation {
        // Every check adds to this list. At the early returns it can hold only the size issue.
        val issues = mutableListOf<FinishIssue>()

        // --- answer size (citation markers excluded from the size) ---
        val markerBytes = answer.citations.sumOf { answer.textOf(it.range).encodeToByteArray().size }
        // Byte counts are UTF-8, and citation marker text is subtracted. Example: "Rain fell.
        // [S1]" is 15 bytes, minus 4 for "[S1]", which gives 11.
        val proseBytes = answer.text.encodeToByteArray().size - markerBytes
        // A size exactly at the limit passes. An oversized answer does not stop validation, so
        // later issues are still gathered.
        if (proseBytes > limits.maxFinalAnswerBytes) {
            issues += FinishIssue(FinishIssueCode.ANSWER_TOO_LARGE, "text")
        }

        // --- unit partition ---
        val units = when (val r = partitioner.partition(answer, payload.coverageStatement)) {
            is AnswerUnitResult.Partitioned -> r.units
            is AnswerUnitResult.Rejected ->
                return invalid(issues, FinishIssueCode.ANSWER_UNITS, unitsReference(r))
        }

        // --- structural claim map ---
        val mapped = ClaimMapper.map(answer, units, payload.claimSupports)
        // Only the first unsupported claim id is named, even when several lack support.
        if (mapped.unsupported.isNotEmpty()) {
            return invalid(
                issues,
                FinishIssueCode.CLAIM_MAP,
                "CLAIM_WITHOUT_SUPPORT:${mapped.unsupported.first()}",
            )
        }

        // --- typed supports: fresh re-validation at finalize time ---
        val supports = resolveSupports(payload, ledgers, issues)

        // --- inline-label bindings (unbound/authority-only/not in support) ---
        val citationBindings = bindCitations(answer, payload, issues)

        // --- run-authority number containment ---
        checkRunAuthorityNumbers(answer, payload, supports.runs, issues)

        // --- coverage ---
        val coverageItems = checkCoverage(payload, ledgers, issues)

        // --- ask-user ---
        val choiceSet = checkChoiceSet(payload, ledgers, issues)

        // Any single issue makes the whole finish invalid. No partial result is returned.
        if (issues.isNotEmpty()) return FinishValidation.Invalid(issues)

        return FinishValidation.Valid(
            ValidatedFinish(
                payload = payload,
                answer = answer,
                units = units,
                claimMap = mapped.map,
                sourceSupports = supports.sources,
                productSupports = supports.products,
                runSupports = supports.runs,
                citations = citationBindings,
                coverageAuthority = coverageItems,
                choiceSet = choiceSet,
            ),
        )
    }

    /**
     * Per-claim resolved supports, keyed by claim id. Rejected entries are left out, so a list can
     * be shorter than what the payload declared.
     */
    private class Supports(
        val sources: Map<String, List<SupportResolution.Resolved>>,
        val products: Map<String, List<ProductAuthorityItem>>,
        val runs: Map<String, List<RunAuthorityItem>>,
    )

    private fun resolveSupports(
        payload: FinishPayload,
        ledgers: FinalizationLedgers,
        issues: MutableList<FinishIssue>,
    ): Supports {
        val sources = mutableMapOf<String, List<SupportResolution.Resolved>>()
        val products = mutableMapOf<String, List<ProductAuthorityItem>>()
        val runs = mutableMapOf<String, List<RunAuthorityItem>>()

        /**
         * If two support entries share a claim id, the later one replaces the map values, but the
         * issues from both stay in the list.
         */
        for (support in payload.claimSupports) {
            val claim = support.claimId
            // The claim is flagged but still gets map entries, which may be empty lists.
            if (support.sourceSupports.isEmpty() && support.authorityCount == 0) {
                issues += FinishIssue(FinishIssueCode.CLAIM_WITHOUT_SUPPORT_ITEMS, claim)
            }

            // Spans the evidence ledger rejects become null and are dropped; their issue reference
            // reads reason:reference.
            sources[claim] = support.sourceSupports.mapNotNull { span ->
                when (val r = ledgers.evidence.resolve(span.sourceLabel, span.spanHandles)) {
                    is SupportResolution.Resolved -> r
                    is SupportResolution.Rejected -> {
                        issues += FinishIssue(
                            FinishIssueCode.SOURCE_SUPPORT_INVALID,
                            "${r.reason.name}:${r.reference}",
                        )
                        null
                    }
                }
            }

            // Product ids are checked against the current product versions from the ledgers.
            products[claim] = support.productSupports.mapNotNull { id ->
                when (val r = ledgers.productAuthority.check(id, ledgers.productVersions)) {
                    is ProductAuthorityCheck.Valid -> r.item
                    is ProductAuthorityCheck.Rejected -> {
                        issues += FinishIssue(
                            FinishIssueCode.PRODUCT_AUTHORITY_INVALID,
                            "${r.reason.name}:$id",
                        )
                        null
                    }
                }
            }

            // Run supports use the same helper as coverage ids, but report under
            // `RUN_AUTHORITY_INVALID`.
            runs[claim] = runAuthority(support.runSupports, ledgers, FinishIssueCode.RUN_AUTHORITY_INVALID, issues)
        }
        return Supports(sources, products, runs)
    }

    /**
     * Joins reason and reference into one reference string, for example "WRONG_KIND:<item id>".
     */
    private fun issue(code: FinishIssueCode, reason: String, reference: String) =
        FinishIssue(code, "$reason:$reference")

    /**
     * When the rejection carries a count, the reference holds it and the limit, e.g.
     * "<reason>(found=12,max=10)". Otherwise it is just the reason name.
     */
    private fun unitsReference(r: AnswerUnitResult.Rejected): String =
        r.unitCount?.let { "${r.reason.name}(found=$it,max=${limits.maxAnswerUnits})" } ?: r.reason.name

    /**
     * Returns a new list with the terminal issue last. The caller's list is not changed.
     */
    private fun invalid(
        issues: List<FinishIssue>,
        code: FinishIssueCode,
        reference: String,
    ): FinishValidation.Invalid = FinishValidation.Invalid(issues + FinishIssue(code, reference))

    /** Re-checks each run-authority id against the ledger, reporting rejects under [code]. */
    private fun runAuthority(
        ids: List<String>,
        ledgers: FinalizationLedgers,
        code: FinishIssueCode,
        issues: MutableList<FinishIssue>,
    ): List<RunAuthorityItem> = ids.mapNotNull { id ->
        when (val r = ledgers.runAuthority.check(id, ledgers.authorityState)) {
            is AuthorityCheck.Valid -> r.item
            is AuthorityCheck.Rejected -> {
                // Rejected ids are dropped from the returned list and named as reason:id.
                issues += issue(code, r.reason.name, id)
                null
            }
        }
    }

    private fun bindCitations(
        answer: CanonicalAnswer,
        payload: FinishPayload,
        issues: MutableList<FinishIssue>,
    ): List<CitationBinding> {
        // Sorting by start makes `firstOrNull` find the earliest covering claim and `lastOrNull`
        // find the nearest claim that ends before the citation.
        val sortedClaims = answer.claims.sortedBy { it.range.start }
        // If claim ids repeat, `associateBy` keeps the last support entry.
        val supportByClaim = payload.claimSupports.associateBy { it.claimId }

        val bindings = mutableListOf<CitationBinding>()
        for (citation in answer.citations) {
            // A citation belongs to a claim when a claim span covers it, or
            // when it trails the previous claim only through spaces,
            // citation markers and trailing punctuation.
            val owner = sortedClaims.firstOrNull { it.range.covers(citation.range) }
                ?: sortedClaims.lastOrNull { c ->
                    c.range.end <= citation.range.start &&
                        onlyTrailer(answer, c.range.end, citation.range.start)
                }

            // The citation sits inside no claim, and other prose separates it from the claim
            // before it.
            if (owner == null) {
                issues += FinishIssue(FinishIssueCode.CITATION_UNBOUND, citation.label)
                continue
            }
            // A missing support entry is treated like one with no source supports.
            val labels = supportByClaim[owner.claimId]?.sourceSupports?.map(SourceSupport::sourceLabel)
                ?: emptyList()
            if (labels.isEmpty()) {
                // Claim has no source supports; an inline citation has no
                // resolved source span to name.
                issues += FinishIssue(FinishIssueCode.CITATION_ON_AUTHORITY_CLAIM, owner.claimId)
                continue
            }
            // The label must equal one of the owning claim's source labels exactly.
            if (citation.label !in labels) {
                issues += issue(FinishIssueCode.CITATION_NOT_IN_SUPPORT, owner.claimId, citation.label)
                continue
            }
            // Only citations that pass all three checks are bound. Each one is bound to exactly
            // one claim.
            bindings += CitationBinding(citation, owner.claimId)
        }
        return bindings
    }

    /**
     * For a run-authority-only claim (no cited source, no product item),
     * every numeric token in the claim's span must appear among the numbers
     * of the claim's bound authority items; a number followed by a percent
     * marker must match the result of a deterministic derivation.
     */
    private fun checkRunAuthorityNumbers(
        answer: CanonicalAnswer,
        payload: FinishPayload,
        runs: Map<String, List<RunAuthorityItem>>,
        issues: MutableList<FinishIssue>,
    ) {
        val supportByClaim = payload.claimSupports.associateBy { it.claimId }
        for (claim in answer.claims) {
            // A claim with no support entry was already rejected by the claim map, so it is
            // skipped here.
            val support = supportByClaim[claim.claimId] ?: continue
            val items = runs[claim.claimId] ?: emptyList()
            // Claims backed by a source or product item are exempt from number containment.
            if (support.sourceSupports.isNotEmpty() || support.productSupports.isNotEmpty()) continue
            // The check is skipped when no run item was declared or every one was rejected.
            if (items.isEmpty()) continue

            // Canonical numbers taken from every bound item.
            val allowed = items.flatMap { numbersOf(it) }.toSet()
            val derivations = items
                .filter { it.kind == RunAuthorityKind.DETERMINISTIC_DERIVATION }
                .mapNotNull { it.payload["result"]?.jsonPrimitive?.content?.canonicalNumber() }
                .toSet()

            // Example: in "rose 12.50% to 1,200", "12.50" is followed by "%", so its canonical
            // form "12.5" must be a derivation result. "1,200" becomes "1200" and must be in the
            // allowed set.
            val claimText = answer.textOf(claim.range)
            val unsupported = NUMBER.findAll(claimText)
                .map { m -> m.value to PERCENT.matchesAt(claimText, m.range.last + 1) }
                .filterNot { (number, isPercent) ->
                    val canonical = number.canonicalNumber()
                    // A percent number is checked only against derivation results, even if the
                    // same value appears among the allowed numbers.
                    if (isPercent) canonical in derivations else canonical in allowed
                }
                .map { (number, _) -> number.canonicalNumber() }
                .distinct()

            // Results are deduplicated by canonical form, so "1,200" and "1200" in one claim give
            // one issue.
            for (number in unsupported) {
                issues += issue(FinishIssueCode.RUN_AUTHORITY_NUMBER_UNSUPPORTED, claim.claimId, number)
            }
        }
    }

    /** Every number a run-authority item permits a claim to state. */
    private fun numbersOf(item: RunAuthorityItem): List<String> {
        val out = mutableListOf<String>()
        collectNumbers(out, item.payload)
        // Coverage snapshots also permit the readable count. With total 40 and unreadable 3, the
        // claim may state "37".
        if (item.kind == RunAuthorityKind.COVERAGE_SNAPSHOT) {
            val total = item.payload["total"]?.jsonPrimitive?.intOrNull
            val unreadable = item.payload["unreadable"]?.jsonPrimitive?.intOrNull
            if (total != null && unreadable != null) {
                out += (total - unreadable).toString()
            }
        }
        return out
    }

    /**
     * Commas are removed and trailing zeros stripped, so "1,200.50" becomes "1200.5" and "100"
     * stays "100". Text that fails to parse is returned unchanged.
     */
    private fun String.canonicalNumber(): String =
        runCatching { BigDecimal(replace(",", "")).stripTrailingZeros().toPlainString() }
            .getOrElse { this }

    /** True when everything between two offsets, citation markers aside, is spaces or trailing punctuation. */
    private fun onlyTrailer(answer: CanonicalAnswer, from: Int, to: Int): Boolean {
        // The caller has already checked from <= to. Example: a gap of ". [S2] " becomes ". ",
        // which passes. An empty gap also passes.
        val between = answer.text.substring(from, to).replace(CITATION_MARKER, "")
        return between.all { it == ' ' || it in TRAILING_PUNCTUATION }
    }

    private fun checkCoverage(
        payload: FinishPayload,
        ledgers: FinalizationLedgers,
        issues: MutableList<FinishIssue>,
    ): List<RunAuthorityItem> {
        // Without a coverage statement no coverage checks run.
        val statement = payload.coverageStatement ?: return emptyList()
        val bound = runAuthority(statement.runAuthorityItemIds, ledgers, FinishIssueCode.COVERAGE_AUTHORITY_INVALID, issues)

        // Ids of the wrong kind are reported but still returned in `bound`. The issue makes the
        // finish invalid, so they never reach `ValidatedFinish`.
        for (item in bound.filterNot { it.kind in COVERAGE_KINDS }) {
            issues += issue(FinishIssueCode.COVERAGE_AUTHORITY_INVALID, "WRONG_KIND", item.id)
        }
        val items = bound.filter { it.kind in COVERAGE_KINDS }
        // The reference is the statement's wire form of its state.
        if (items.isEmpty()) {
            issues += FinishIssue(FinishIssueCode.COVERAGE_WITHOUT_AUTHORITY, statement.state.wire)
        } else if (statement.state == CoverageStatementState.COMPLETE) {
            val completeness = items.filter { it.kind in COMPLETENESS_KINDS }
            if (completeness.isEmpty() || !completeness.all(::completeFlag)) {
                issues += FinishIssue(FinishIssueCode.COVERAGE_OVERSTATED, statement.state.wire)
            }
        }
        // A PARTIAL coverage statement cannot go with an ANSWERED status.
        if (statement.state == CoverageStatementState.PARTIAL &&
            payload.status == FinishStatus.ANSWERED
        ) {
            issues += FinishIssue(FinishIssueCode.STATUS_COVERAGE_MISMATCH, payload.status.name)
        }
        return bound
    }

    private fun checkChoiceSet(
        payload: FinishPayload,
        ledgers: FinalizationLedgers,
        issues: MutableList<FinishIssue>,
    ): ChoiceSet? {
        val handle = payload.clarificationChoiceSetHandle ?: return null
        // The choice set is checked against the manifest hash, and `currentRevision` is passed as
        // a function so the ledger can read the revision when it needs it.
        return when (val r = ledgers.choiceSets.check(handle, ledgers.authorityState.manifestHash, ledgers::currentRevision)) {
            is ChoiceSetCheck.Valid -> r.set
            is ChoiceSetCheck.Rejected -> {
                issues += FinishIssue(FinishIssueCode.CHOICE_SET_INVALID, "${r.reason.name}:$handle")
                null
            }
        }
    }

    private fun completeFlag(item: RunAuthorityItem): Boolean {
        // Exhaustive results are read at "exhausted" and other kinds at "complete". A missing or
        // non-boolean value counts as false.
        val key = if (item.kind == RunAuthorityKind.EXHAUSTIVE_RESULT) EXHAUSTED_KEY else COMPLETE_KEY
        return item.payload[key]?.jsonPrimitive?.booleanOrNull == true
    }

    /**
     * Walks objects and arrays recursively. Non-string, non-boolean primitives are added in
     * canonical form. A string is added only when it matches NUMBER in full.
     */
    private fun collectNumbers(out: MutableList<String>, element: JsonElement) {
        when (element) {
            is JsonObject -> element.values.forEach { collectNumbers(out, it) }
            is JsonArray -> element.forEach { collectNumbers(out, it) }
            is JsonPrimitive -> when {
                !element.isString && element.booleanOrNull == null -> out += element.content.canonicalNumber()
                element.isString && NUMBER.matches(element.content) -> out += element.content.canonicalNumber()
            }
        }
    }

    companion object {
        const val COMPLETE_KEY = "complete"
        const val EXHAUSTED_KEY = "exhausted"

        /**
         * The grouped-thousands branch comes first so "12,345.6" matches whole rather than as
         * "12". There are no word boundaries, so digits inside longer tokens also match.
         */
        private val NUMBER = Regex("""\d{1,3}(?:,\d{3})+(?:\.\d+)?|\d+(?:\.\d+)?""")

        /** Percent symbol or spelled-out percent right after a number, optionally after one space. */
        private val PERCENT = Regex("""\s?(?:%|percent\b|per cent\b)""")

        /**
         * Item kinds that a coverage statement may bind.
         */
        private val COVERAGE_KINDS = setOf(
            RunAuthorityKind.COVERAGE_SNAPSHOT,
            RunAuthorityKind.EXHAUSTIVE_RESULT,
            RunAuthorityKind.SOURCE_SCOPE_SNAPSHOT,
            RunAuthorityKind.RETRIEVAL_STATUS,
        )
        /**
         * The subset of coverage kinds whose flag can certify a COMPLETE statement.
         */
        private val COMPLETENESS_KINDS = setOf(
            RunAuthorityKind.COVERAGE_SNAPSHOT,
            RunAuthorityKind.EXHAUSTIVE_RESULT,
        )
        /**
         * Matches markers "[S1]" through "[S9999]" with no leading zero.
         */
        private val CITATION_MARKER = Regex("""\[S[1-9][0-9]{0,3}]""")
        private const val TRAILING_PUNCTUATION = ".,;:!?)"
    }
}
