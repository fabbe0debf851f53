/*
 * Two suspending collectors keep a PlanBillingViewModel in sync: sessions go to onSession,
 * identities set signedInAs. StateFlow collection never completes, so each call suspends until its
 * coroutine is cancelled.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.auth.AccountIdentity
import com.dordatro.desktop.core.auth.AuthSessionState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

internal suspend fun PlanBillingViewModel.collectSession(session: StateFlow<AuthSessionState>) {
    // Every session state is handed to onSession.
    session.collect(this::onSession)
}

internal suspend fun PlanBillingViewModel.collectIdentity(identities: StateFlow<AccountIdentity?>) {
    // A null identity resets signedInAs to null.
    identities.collect { identity ->
        state.update { it.copy(signedInAs = identity?.label()) }
    }
}
