package com.dordatro.desktop.core.auth

import com.dordatro.desktop.core.settings.SettingsStore
import java.time.Clock

/**
 * Stores the first sign-in time in the [SettingsStore]. Once set,
 * `accountFirstSignedInAt` is never overwritten: `update { ... }` returns
 * `current` unchanged when it is already present.
 */
class SettingsSignInHistory(
    private val settings: SettingsStore,
    private val clock: Clock,
) : SignInHistory {

    /**
     * True once any sign-in has been recorded, however long ago.
     */
    override suspend fun everSignedIn(): Boolean =
        settings.get().accountFirstSignedInAt != null

    override suspend fun recordSignedIn() {
        // The check runs inside update, so repeated calls keep the first ISO-8601 instant.
        settings.update { current ->
            if (current.accountFirstSignedInAt != null) current
            else current.copy(accountFirstSignedInAt = clock.instant().toString())
        }
    }
}
