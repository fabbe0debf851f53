package com.dordatro.desktop.core.agent.finalize

/**
 * Derives the claim→unit map. A pure join: it assigns attribution and reports findings.
 */
object ClaimMapper {

    /**
     * @param answer the canonical answer [units] were segmented from, the coordinate space both sides live in.
     * @param supports the support facts for the answer's claims.
     */
    fun map(
        answer: CanonicalAnswer,
        units: List<AnswerUnit>,
        supports: List<ClaimSupport>,
    ): ClaimMapping {
        val supported = supports.map { it.claimId }.toSet()
        val textUnits = units.filterIsInstance<AnswerUnit.Text>()

        val unitsByClaim = LinkedHashMap<String, List<String>>()
        val claimByUnit = HashMap<String, String>()
        // Claims that end up owning no unit, including supported ids that name no span.
        val unmapped = mutableListOf<String>()
        val unsupported = mutableListOf<String>()

        // Supported ids that name no span in the answer.
        unmapped += supports.map { it.claimId }.filter { id -> answer.claims.none { it.claimId == id } }
        unsupported += answer.claimsLosingText

        for (claim in answer.claims) {
            // Coverage, not overlap, decides membership: a unit the span merely clipped is excluded,
            // never partially attributed.
            val owned = textUnits.filter { claim.range.covers(it.range) }
            val straddled = textUnits.any {
                // A unit a span only clips means segmentation and claim spans disagree.
                claim.range.overlaps(it.range) && !claim.range.covers(it.range)
            }
            // A straddling unit is fatal, not a reported finding.
            if (straddled) error("a unit straddles claim ${claim.claimId}")
            // A unit can have only one claim. The first claim in answer order keeps it, and a
            // later claim sharing any unit is unmapped as a whole.
            if (owned.isEmpty() || owned.any { it.id in claimByUnit }) {
                unmapped += claim.claimId
                continue
            }
            // A claim without support is reported rather than mapped.
            if (claim.claimId !in supported) {
                unsupported += claim.claimId
                continue
            }
            unitsByClaim[claim.claimId] = owned.map { it.id }
            for (unit in owned) claimByUnit[unit.id] = claim.claimId
        }

        // `distinct` keeps first occurrences, since a claim losing text may be reported again by
        // the loop.
        return ClaimMapping(
            ClaimMap(unitsByClaim, claimByUnit),
            unmapped.distinct(),
            unsupported.distinct(),
        )
    }
}
