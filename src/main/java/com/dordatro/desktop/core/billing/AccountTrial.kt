/*
 * Holds a trial's state with optional start and end instants.
 */
package com.dordatro.desktop.core.billing

import java.time.Instant

data class AccountTrial(
    val state: TrialState,
    val startedAt: Instant?,
    val endsAt: Instant?,
) {
    companion object {
        /**
         * Unknown state, both instants null.
         */
        val UNKNOWN = AccountTrial(TrialState.UNKNOWN, null, null)
    }
}
