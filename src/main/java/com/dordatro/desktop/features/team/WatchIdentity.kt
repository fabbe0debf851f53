/*
 * Reacts to each auth identity emission for the owner setup screen: it clears the view model's
 * subject and prepared setup on sign-out, and restarts setup when a different account becomes
 * active. It suspends for as long as identityState keeps emitting.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.data.team.TeamOwnerSetupOperations

internal suspend fun watchIdentity(viewModel: TeamOwnerSetupViewModel, ops: TeamOwnerSetupOperations) {
    ops.identityState.collect { identity ->
        when {
            // This only acts if a subject was set, so a sign-out before any setup ran leaves the
            // UI state untouched.
            identity is AuthSessionState.SignedOut && viewModel.subject != null -> {
                viewModel.subject = null
                viewModel.prepared = null
                ops.discard()
                viewModel.mutable.value = TeamOwnerSetupUiState.SignedOut(signInUrl = ops.signInUrl.value)
            }
            // Another account signed in: drop the prepared setup and start over.
            identity is AuthSessionState.Active && viewModel.subject != null && identity.subject != viewModel.subject -> {
                viewModel.prepared = null
                viewModel.guarded { viewModel.start() }
            }
            else -> Unit
        }
    }
}
