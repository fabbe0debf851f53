package com.dordatro.desktop.core.agent.ledger

/** Result of validating a [ChoiceSet]. */
sealed interface ChoiceSetCheck {
    /**
     * Carries the stored set found by handle.
     */
    data class Valid(val set: ChoiceSet) : ChoiceSetCheck
    data class Rejected(val reason: ChoiceSetRejection) : ChoiceSetCheck
}
