/*
 * Loads team audit events page by page and publishes them as one TeamAuditUiState stream. Each
 * action launches a coroutine in the given scope that fetches a control token for the binding and
 * then asks the endpoint for a page. Refresh starts with no cursor and replaces the list, while
 * loadMore sends the stored nextBefore cursor and appends. Both paths pass any exception to
 * applyFailure.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamAuditViewModel(
    private val scope: CoroutineScope,
    private val binding: TeamSessionBinding,
    private val controlSession: TeamControlSession,
    private val endpoint: TeamAdminEndpoint,
    private val pageSize: Int = DEFAULT_PAGE_SIZE,
) {
    private val mutableState = MutableStateFlow(TeamAuditUiState())
    val state: StateFlow<TeamAuditUiState> = mutableState

    fun onAction(action: TeamAuditAction) {
        when (action) {
            TeamAuditAction.Refresh -> scope.launch { refresh() }
            TeamAuditAction.LoadMore -> scope.launch { loadMore() }
        }
    }

    private suspend fun refresh() {
        // Clearing forbidden and error first means a retry after a failure starts from a clean
        // loading state.
        mutableState.update { it.copy(loading = true, forbidden = false, error = null) }
        try {
            val token = controlSession.controlToken(binding)
            val page = endpoint.auditEvents(token, pageSize, before = null)
            mutableState.update {
                it.copy(loading = false, events = page.events, nextBefore = page.nextBefore)
            }
        } catch (e: Exception) {
            applyFailure(e)
        }
    }

    private suspend fun loadMore() {
        val current = mutableState.value
        // With no stored cursor there is nothing to request, so the call returns without touching
        // state.
        val cursor = current.nextBefore ?: return
        // Skipping while a load is in flight keeps two requests from appending the same page
        // twice.
        if (current.loading || current.loadingMore) return
        mutableState.update { it.copy(loadingMore = true, error = null) }
        try {
            val token = controlSession.controlToken(binding)
            val page = endpoint.auditEvents(token, pageSize, before = cursor)
            mutableState.update {
                it.copy(
                    loadingMore = false,
                    events = it.events + page.events,
                    nextBefore = page.nextBefore,
                )
            }
        } catch (e: Exception) {
            applyFailure(e)
        }
    }

    private fun applyFailure(error: Exception) {
        // Only a TeamAdminException with ROLE_FORBIDDEN counts as forbidden; any other exception
        // resets forbidden to false and shows the generic message instead.
        val forbidden = (error as? TeamAdminException)?.code == TeamAdminErrorCode.ROLE_FORBIDDEN
        mutableState.update {
            it.copy(
                loading = false,
                loadingMore = false,
                forbidden = forbidden,
                error = if (forbidden) {
                    null
                } else {
                    "Audit events could not be loaded. Check your connection and try again."
                },
            )
        }
    }

    private companion object {
        const val DEFAULT_PAGE_SIZE = 50
    }
}
