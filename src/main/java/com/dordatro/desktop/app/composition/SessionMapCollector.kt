package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.AuthSessionState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every auth state to a session flag, so repeated states yield repeated flags; callers must
 * deduplicate.
 */
class SessionMapCollector(
    private val downstream: FlowCollector<Boolean>,
    private val dependencies: AppDependencies,
) : FlowCollector<AuthSessionState> {
    override suspend fun emit(value: AuthSessionState) {
        // The emitted state only triggers the check; the flag comes from the personal account itself.
        downstream.emit(dependencies.personalAccount.hasSession())
    }
}
