package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.billing.AccountException

/** Refreshes the personal-account state. */
internal class AskViewModelAccountRefresher(
    private val dependencies: AppDependencies,
) {
    suspend operator fun invoke() {
        // Only AccountException is swallowed here; any other exception from the refresh still
        // reaches the caller.
        try {
            dependencies.personalAccount.refresh()
        } catch (_: AccountException) {
            // Best effort: account errors are ignored.
        }
    }
}
