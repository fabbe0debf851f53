/*
 * Reports a findings update as accepted with counts, or as rejected with a reason and an optional
 * reference.
 */
package com.dordatro.desktop.core.agent.ledger

sealed interface FindingsUpdate {
    data class Accepted(val added: Int, val replaced: Int, val removed: Int) : FindingsUpdate

    data class Rejected(val reason: FindingsRejection, val reference: String? = null) : FindingsUpdate
}
