/*
 * Loads a team overview on request and publishes its loading flag, result and error message
 * through a read-only state flow. A Refresh action launches load in the supplied scope. The load
 * gets a control token for the session binding, fetches the overview with it, and stores either
 * the result or a readable message. currentRole reads whatever overview was last stored.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.domain.team.TeamRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamOverviewViewModel(
    private val scope: CoroutineScope,
    private val binding: TeamSessionBinding,
    private val controlSession: TeamControlSession,
    private val endpoint: TeamAdminEndpoint,
) {
    private val mutableState = MutableStateFlow(TeamOverviewUiState())
    val state: StateFlow<TeamOverviewUiState> = mutableState

    fun onAction(action: TeamOverviewAction) {
        when (action) {
            TeamOverviewAction.Refresh -> {
                // Each Refresh starts its own coroutine and none cancels another, so when
                // refreshes overlap, the last one to finish decides the state.
                scope.launch { load() }
            }
        }
    }

    /**
     * Returns MEMBER until a load succeeds, because the overview stays null until then.
     */
    fun currentRole(): TeamRole = mutableState.value.overview?.role ?: TeamRole.MEMBER

    private suspend fun load() {
        // Clears any earlier error, so a retry does not keep showing it, while the previous
        // overview stays visible during the load.
        mutableState.update { it.copy(loading = true, error = null) }
        try {
            val token = controlSession.controlToken(binding)
            val overview = endpoint.overview(token)
            mutableState.update { it.copy(loading = false, overview = overview, error = null) }
        } catch (error: Exception) {
            mutableState.update {
                it.copy(loading = false, error = readableTeamAdminError(error))
            }
        }
    }

    private fun readableTeamAdminError(error: Exception): String {
        val admin = error as? TeamAdminException
        // Only a TeamAdminException with ROLE_FORBIDDEN gets the role message; any other exception
        // gets the generic text.
        return if (admin?.code == TeamAdminErrorCode.ROLE_FORBIDDEN) {
            "Only the Team Owner or an Admin can view audit events. " +
                "Your current role does not have access."
        } else {
            "The Team overview could not be loaded. Check your connection and try again."
        }
    }
}
