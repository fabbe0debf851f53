package com.dordatro.desktop.core.agent

/** Kind of model turn a [TurnCost] is recorded for. */
enum class TurnKind {
    /**
     * Reordering entries changes their ordinal values and the enum's natural ordering.
     */
    DECISION, FINISH, FORMAT_REPAIR, VERIFIER, EVIDENCE_DECISION, REVISED_FINISH,
    MAP_SUPPORTS,
}
