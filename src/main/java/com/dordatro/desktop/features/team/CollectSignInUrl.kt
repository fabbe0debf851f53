package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.TeamJoinOperations

/** Mirrors the facade's sign-in URL into the current authenticating or signed-out state. */
internal suspend fun TeamJoinViewModel.collectSignInUrl(ops: TeamJoinOperations) {
    ops.signInUrl.collect { url ->
        val current = mutable.value
        // Other states drop the URL; Authenticating is rebuilt from it alone, while SignedOut
        // keeps its other fields.
        if (current is TeamJoinUiState.Authenticating) {
            mutable.value = TeamJoinUiState.Authenticating(signInUrl = url)
        } else if (current is TeamJoinUiState.SignedOut) {
            mutable.value = current.copy(signInUrl = url)
        }
    }
}
