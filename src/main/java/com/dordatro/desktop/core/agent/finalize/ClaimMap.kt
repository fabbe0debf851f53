package com.dordatro.desktop.core.agent.finalize

/**
 * The claim→unit map, a lookup table only.
 *
 * Membership is decided by coverage: a unit belongs to a claim only when the claim's range covers it.
 */
data class ClaimMap(

    /** Forward: claim id → the ids of the units it covers. */
    val unitsByClaim: Map<String, List<String>>,

    /** Reverse: unit id → its covering claim. */
    val claimByUnit: Map<String, String>,
) {

    /** The [units] that have no covering claim in this map. */
    fun unmapped(units: List<AnswerUnit>): List<AnswerUnit> = units.filter { it.id !in claimByUnit }

}
