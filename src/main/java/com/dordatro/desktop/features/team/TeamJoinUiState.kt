/*
 * Defines the closed set of states a team-join screen can be in, each holding only the data that
 * state shows. Because the interface is sealed, a when over it can list every case without an else
 * branch.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import java.time.Instant

sealed interface TeamJoinUiState {
    data object Loading : TeamJoinUiState
    data object IdentityNotConfigured : TeamJoinUiState
    /**
     * Both fields default to null, so SignedOut() with no arguments is a valid state.
     */
    data class SignedOut(val error: String? = null, val signInUrl: String? = null) : TeamJoinUiState
    data class Authenticating(val signInUrl: String?) : TeamJoinUiState
    data object Discovering : TeamJoinUiState
    data object NoMembership : TeamJoinUiState
    data class ChoosingOrganization(val candidates: List<TeamJoinCandidateUi>) : TeamJoinUiState
    /**
     * Because submitting and error have defaults, copy() can change just those two fields and keep
     * the candidate and names.
     */
    data class Registering(
        val candidate: TeamJoinCandidateUi,
        val deviceName: String,
        val workspaceName: String,
        val submitting: Boolean = false,
        val error: String? = null,
    ) : TeamJoinUiState
    /**
     * sasWords has no default, so every caller must pass it, even if only as null.
     */
    data class AwaitingApproval(
        val workspaceId: WorkspaceId,
        val sasWords: List<String>?,
        val note: String? = null,
        val teamName: String? = null,
        val askedAt: Instant? = null,
    ) : TeamJoinUiState
    data class Activating(
        val workspaceId: WorkspaceId,
        val note: String? = null,
        val teamName: String? = null,
    ) : TeamJoinUiState
    data class Joined(val workspaceId: WorkspaceId, val teamName: String? = null) : TeamJoinUiState
    /**
     * retryable has no default and must always be given, while canChooseAnother defaults to false.
     */
    data class Blocked(
        val message: String,
        val retryable: Boolean,
        val canChooseAnother: Boolean = false,
    ) : TeamJoinUiState
}
