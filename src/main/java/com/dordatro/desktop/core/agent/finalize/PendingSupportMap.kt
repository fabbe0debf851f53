package com.dordatro.desktop.core.agent.finalize

/**
 * An answer gated on support verification: the accepted [payload], its canonical [answer],
 * the ask-worthy [units], the [supports] map being built, ask bookkeeping, and the full list
 * of canonical units ([allUnits]).
 *
 * [payload] is mutable while the answer is gated; corrections flow through
 * [withoutCoverageClaim] / [withoutAuthority].
 */
class PendingSupportMap(
    payload: FinishPayload,
    val answer: CanonicalAnswer,
    val units: List<AnswerUnit.Text>,
    val supports: MutableMap<String, UnitSupport>,
    val allUnits: List<AnswerUnit.Text> = units,
    val hints: List<MarkerHint> = emptyList(),
) {
    /**
     * The setter is private, so the payload changes only through withoutCoverageClaim.
     */
    var payload: FinishPayload = payload
        private set
    var asks: Int = 0

    /** Per-unit ask counts, capped by [MAX_ASKS_PER_UNIT]. */
    val askCounts: MutableMap<String, Int> = HashMap()

    /** The previous round's group of unit ids. */
    var lastGroup: List<String> = emptyList()

    /** Units still eligible for another ask: unmapped and under [MAX_ASKS_PER_UNIT]. */
    val askable: List<AnswerUnit.Text>
        get() = unmapped.filter { (askCounts[it.id] ?: 0) < MAX_ASKS_PER_UNIT }

    /** Ask-worthy units without a support entry. */
    val unmapped: List<AnswerUnit.Text>
        get() = units.filter { it.id !in supports }

    /**
     * Drops every `product`/`run` reference to [id] from the support map, returning whether
     * anything changed. Units left with no supporting ids are removed.
     */
    fun withoutAuthority(id: String): Boolean {
        var changed = false
        // Iterates a snapshot because entries are replaced or removed inside the loop, and
        // changing the live map mid-iteration would throw.
        for ((unitId, support) in supports.toMap()) {
            if (id !in support.product && id !in support.run) continue
            val pruned = support.copy(product = support.product - id, run = support.run - id)
            // Removing the entry puts the unit back in unmapped, so it becomes askable again if
            // under its ask cap.
            if (pruned.isEmpty) supports.remove(unitId) else supports[unitId] = pruned
            changed = true
        }
        return changed
    }

    /**
     * Degrades `ANSWERED` to `PARTIAL` and, when [dropStatement] is set, clears
     * [FinishPayload.coverageStatement]. Returns whether anything changed.
     */
    fun withoutCoverageClaim(dropStatement: Boolean): Boolean {
        // Only ANSWERED is degraded and any other status is kept, so repeated calls leave the
        // status stable.
        val status = if (payload.status == FinishStatus.ANSWERED) FinishStatus.PARTIAL else payload.status
        val statement = if (dropStatement) null else payload.coverageStatement
        // A second call with the same flag changes nothing and returns false.
        if (status == payload.status && statement == payload.coverageStatement) return false
        payload = payload.copy(status = status, coverageStatement = statement)
        return true
    }

    private companion object {
        /** Asks allowed per unit before it is no longer askable. */
        const val MAX_ASKS_PER_UNIT = 2
    }
}
