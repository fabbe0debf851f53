/*
 * Keeps the team AI-usage panel state in one StateFlow and changes it in response to UI actions.
 * Refreshes and cap saves run as coroutines in the given scope. Each one fetches a control token,
 * calls the AI endpoint and writes the results back through state updates. Member rows load only
 * for roles other than MEMBER, and they are joined with verified emails from the members
 * repository. When the endpoint is null, refresh and save return without doing anything.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpointException
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.data.team.TeamMembersRepository
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.ui.Strings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class TeamUsagePanelViewModel(
    private val scope: CoroutineScope,
    private val binding: TeamSessionBinding,
    private val controlSession: TeamControlSession,
    private val aiEndpoint: DordatroAiEndpoint?,
    private val membersRepository: TeamMembersRepository,
    role: TeamRole,
) {
    /**
     * canAdminister is fixed at construction, and every role except MEMBER counts as able to
     * administer.
     */
    private val mutableState = MutableStateFlow(TeamUsagePanelUiState(canAdminister = role != TeamRole.MEMBER))
    val state: StateFlow<TeamUsagePanelUiState> = mutableState

    fun onAction(action: TeamUsagePanelAction) {
        // Draft edits change only local state and drop non-digits, so "1,5k0" becomes "150".
        // Refresh and each save launch their own coroutine.
        when (action) {
            TeamUsagePanelAction.Refresh -> scope.launch { refresh() }
            is TeamUsagePanelAction.CapDraftChanged -> mutableState.update { state ->
                state.copy(rows = state.rows.map { row ->
                    if (row.principalId == action.principalId) row.copy(capDraft = action.value.filter(Char::isDigit)) else row
                })
            }
            is TeamUsagePanelAction.SaveCap -> scope.launch { saveCap(action.principalId, clear = false) }
            is TeamUsagePanelAction.ClearCap -> scope.launch { saveCap(action.principalId, clear = true) }
        }
    }

    private suspend fun refresh() {
        val endpoint = aiEndpoint ?: return
        mutableState.update { it.copy(loading = true, error = null) }
        try {
            val token = controlSession.controlToken(binding).token
            // checkNotNull turns a null response into an IllegalStateException, which the generic
            // catch shows as the connection message.
            val own = checkNotNull(endpoint.usage(token))
            mutableState.update { it.copy(pool = own.pool, periodEndsAt = own.periodEndsAt, ownUsage = own) }
            // loading stays true until the member rows have also loaded.
            if (mutableState.value.canAdminister) loadMembers(endpoint, token)
            mutableState.update { it.copy(loading = false) }
        } catch (error: CancellationException) {
            // Rethrowing lets scope cancellation propagate instead of showing up as an error.
            throw error
        } catch (error: Exception) {
            mutableState.update { it.copy(loading = false, error = error.message()) }
        }
    }

    private suspend fun loadMembers(endpoint: DordatroAiEndpoint, token: String) {
        val data = checkNotNull(endpoint.memberUsage(token))
        // first() takes a single snapshot of the member list. For duplicate principalIds,
        // associate keeps the last one, and principals missing from the list get the
        // unknown-member label.
        val names = membersRepository.observeMembers(binding.organizationId).first().members
            .associate { it.principalId to it.verifiedEmail }
        // This replaces the pool and period set from the caller's own usage. Rows are replaced as
        // a whole, so unsaved drafts reset to the server cap or to empty.
        mutableState.update { current ->
            current.copy(
                pool = data.pool, periodEndsAt = data.periodEndsAt,
                rows = data.members.map { row ->
                    TeamMemberUsageRow(
                        principalId = row.principalId,
                        displayName = names[row.principalId] ?: Strings.teamUsageUnknownMember(row.principalId),
                        used = row.used,
                        reserved = row.reserved,
                        cap = row.cap,
                        requestCount = row.requestCount,
                        capDraft = row.cap?.toString().orEmpty(),
                    )
                },
            )
        }
    }

    private suspend fun saveCap(principalId: PrincipalId, clear: Boolean) {
        val endpoint = aiEndpoint ?: return
        val row = mutableState.value.rows.firstOrNull { it.principalId == principalId } ?: return
        // With clear or a blank draft, parsed is null and the cap is removed. A draft of "500"
        // gives 500. A draft of "0", or digits too long for a Long, is rejected below.
        val parsed = if (clear || row.capDraft.isBlank()) null else row.capDraft.toLongOrNull()
        if (!clear && row.capDraft.isNotBlank() && (parsed == null || parsed <= 0)) {
            mutableState.update { it.copy(error = "Enter a whole number of tokens greater than zero, or leave the cap empty.") }
            return
        }
        // savingPrincipal holds a single id, so a second concurrent save overwrites it.
        mutableState.update { it.copy(savingPrincipal = principalId, error = null) }
        try {
            val token = controlSession.controlToken(binding).token
            endpoint.setMemberCap(token, principalId.value, parsed)
            // Reloading the members makes the rows and drafts show the cap the server stored.
            loadMembers(endpoint, token)
            mutableState.update { it.copy(savingPrincipal = null) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            mutableState.update { it.copy(savingPrincipal = null, error = error.message()) }
        }
    }

    /**
     * Only a DordatroAiEndpointException carries a wireCode, so every other exception maps to the
     * connection message.
     */
    private fun Exception.message(): String = when ((this as? DordatroAiEndpointException)?.wireCode) {
        "ROLE_FORBIDDEN" -> "Only the Team Owner or an Admin can view member usage or set caps."
        "NOT_FOUND" -> "That person is no longer a member of this Team."
        else -> "Usage could not be loaded. Check your connection and try again."
    }
}
