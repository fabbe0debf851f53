package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.auth.AuthSessionState

import kotlinx.coroutines.flow.StateFlow

/**
 * Observes the session-identity seam and mirrors it into the team identity
 * part of the UI state.
 */
internal class SessionObserver(
    private val identity: StateFlow<AuthSessionState>,
    private val viewModel: SyncSettingsViewModel,
) {
    /**
     * Never returns normally, since collecting a StateFlow does not complete; cancel the calling
     * coroutine to stop it.
     */
    suspend fun observe() {
        identity.collect(SessionCollector(viewModel))
    }
}
