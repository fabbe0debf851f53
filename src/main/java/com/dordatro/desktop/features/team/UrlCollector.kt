/*
 * Writes each emitted sign-in URL into the view model's mutable state, but only while that state
 * is Authenticating or SignedOut.
 */
package com.dordatro.desktop.features.team

import kotlinx.coroutines.flow.FlowCollector

internal class UrlCollector(private val model: TeamOwnerSetupViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val state = model.mutable.value
        // Any other state ignores the value; a null emission clears the stored URL in either
        // handled state.
        when (state) {
            is TeamOwnerSetupUiState.Authenticating -> model.mutable.value = TeamOwnerSetupUiState.Authenticating(value)
            is TeamOwnerSetupUiState.SignedOut -> model.mutable.value = state.copy(signInUrl = value)
            else -> Unit
        }
    }
}
