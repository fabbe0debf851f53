package com.dordatro.desktop.core.agent.ledger

/** Admission result: a proposal is either valid for this run or rejected
 *  with one reason. */
sealed interface AuthorityCheck {
    data class Valid(val item: RunAuthorityItem) : AuthorityCheck

    /**
     * Keeps only the proposal's id and the reason, not a RunAuthorityItem.
     */
    data class Rejected(val id: String, val reason: AuthorityRejection) : AuthorityCheck
}
