/*
 * Asks the personal account service to refresh, swallowing only AccountException so that other
 * failures, and cancellation, still reach the caller.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.PersonalAccountService

internal class PlanRefresher(
    private val account: PersonalAccountService,
) {

    suspend fun refresh() {
        try {
            account.refresh()
        } catch (_: AccountException) {
            // A failed refresh is ignored here.
        }
    }
}
