/*
 * Maps each auth session state onto the team identity block of the settings state: configured is
 * set to true, signedIn holds only for Active, providerUnavailable only for ProviderUnavailable,
 * and the block's other fields are kept.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.auth.AuthSessionState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SessionCollector(
    private val viewModel: SyncSettingsViewModel,
) : FlowCollector<AuthSessionState> {
    override suspend fun emit(value: AuthSessionState) {
        viewModel.state.update {
            it.copy(
                teamIdentity = it.teamIdentity.copy(
                    configured = true,
                    signedIn = value is AuthSessionState.Active,
                    providerUnavailable = value is AuthSessionState.ProviderUnavailable,
                ),
            )
        }
    }
}
