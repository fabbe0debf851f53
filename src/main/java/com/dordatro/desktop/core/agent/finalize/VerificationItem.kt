package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.agent.ledger.Obligation

/**
 * One thing in a verification batch, identified by [id].
 *
 * [Answer] items wrap an answer unit, [Agenda] items wrap an obligation, and
 * [Sentinel] items wrap a request sentinel.
 */
sealed interface VerificationItem {
    val id: String

    /** An answer unit, with the id of its mapped claim if it has one. */
    data class Answer(
        val unit: AnswerUnit,
        val claimId: String?,
    ) : VerificationItem {
        /**
         * Keyed by the unit's id, not claimId, so every answer item has an id even when its unit
         * maps to no claim and claimId is null.
         */
        override val id: String get() = unit.id
    }

    /** One agenda obligation. */
    data class Agenda(val obligation: Obligation) : VerificationItem {
        override val id: String get() = obligation.id
    }

    /** One request sentinel. */
    data class Sentinel(val sentinel: RequestSentinel) : VerificationItem {
        override val id: String get() = sentinel.id
    }
}
