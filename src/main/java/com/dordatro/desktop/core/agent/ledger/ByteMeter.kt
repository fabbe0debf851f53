package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.agent.BudgetCheck

/**
 * The result-byte quota: charges result bytes against a budget and reports
 * the supplied [BudgetCheck.Exceeded] once the budget would be overrun.
 */
fun interface ByteMeter {
    /** Charges [bytes] against the quota, or reports the quota is exhausted. */
    fun charge(bytes: Long): BudgetCheck

    companion object {
        /** An uncapped meter. */
        val UNBOUNDED = ByteMeter { BudgetCheck.Ok }

        /** A meter that allows exactly [maxBytes], then reports exhaustion. */
        fun capped(maxBytes: Long, onExceeded: BudgetCheck.Exceeded): ByteMeter {
            // Each capped meter has its own running total, held by this lambda. A refused charge
            // leaves it unchanged, so with maxBytes 10, charges of 6 then 5 fail on the 5, but a
            // later 4 passes and reaches exactly 10.
            var used = 0L
            return ByteMeter { bytes ->
                if (used + bytes > maxBytes) onExceeded else { used += bytes; BudgetCheck.Ok }
            }
        }
    }
}
