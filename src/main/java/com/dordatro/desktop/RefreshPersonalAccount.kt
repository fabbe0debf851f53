/*
 * Refreshes the personal account only when a subject is signed in and returns at once otherwise.
 * An AccountException thrown by the refresh is caught and dropped.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.billing.AccountException

internal suspend fun refreshPersonalAccountIfSignedIn(dependencies: AppDependencies) {
    if (dependencies.personalAccount.signedInSubject() == null) return
    try {
        dependencies.personalAccount.refresh()
    } catch (_: AccountException) {
        // Refresh failures are ignored.
    }
}
