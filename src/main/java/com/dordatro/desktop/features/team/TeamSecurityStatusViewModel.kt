/*
 * Collects a workspace lifecycle record, device observations and brain summaries, aggregates them,
 * and publishes the result as one UI state flow. Actions from the screen either start an
 * asynchronous refresh or change the current state directly. The dismissed and announced token
 * sets persist across refreshes and decide what later refreshes show or announce.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.domain.team.TeamDeviceObservation
import com.dordatro.desktop.core.domain.team.TeamSecurityAggregator
import com.dordatro.desktop.core.domain.team.TeamSecurityInputs
import com.dordatro.desktop.core.domain.team.TeamSecuritySeverity
import com.dordatro.desktop.core.domain.team.TeamWorkspaceLifecycleRecord
import com.dordatro.desktop.ui.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Security status screen. Runs [TeamSecurityAggregator] over the three sources and surfaces
 * the resulting notifications: a critical reason that has not been announced yet raises
 * [TeamSecurityStatusUiState.announcement] once; later refreshes do not repeat it.
 */
class TeamSecurityStatusViewModel(
    private val scope: CoroutineScope,
    private val lifecycleRecord: () -> TeamWorkspaceLifecycleRecord?,
    private val listDevices: suspend () -> List<TeamDeviceObservation>?,
    private val listBrains: suspend () -> List<TeamBrainSummary>?,
) {
    private val mutableState = MutableStateFlow(TeamSecurityStatusUiState())
    val state: StateFlow<TeamSecurityStatusUiState> = mutableState

    /**
     * Reason tokens the user dismissed; they stay hidden on every later refresh, since nothing
     * clears this set.
     */
    private val dismissed = mutableSetOf<String>()
    /**
     * Tokens already announced; never cleared, so a critical reason that disappears and returns is
     * not announced again.
     */
    private val announced = mutableSetOf<String>()

    fun onAction(action: TeamSecurityStatusAction) {
        when (action) {
            TeamSecurityStatusAction.Refresh -> scope.launch { refresh() }
            TeamSecurityStatusAction.ToggleDiagnostics ->
                mutableState.update { it.copy(showDiagnostics = !it.showDiagnostics) }
            is TeamSecurityStatusAction.Dismiss -> {
                // Recorded before filtering so that later refreshes hide this token too, not just
                // the current list.
                dismissed += action.reasonToken
                mutableState.update { state ->
                    state.copy(
                        notifications =
                            state.notifications.filterNot { it.reasonToken == action.reasonToken },
                    )
                }
            }
        }
    }

    private suspend fun refresh() {
        mutableState.update { it.copy(loading = true) }
        // Each source is wrapped in runCatching, so a thrown failure becomes null, the same as a
        // source that returned null; null devices or brains later set the matching unavailable
        // flag.
        val inputs =
            TeamSecurityInputs(
                lifecycle = runCatching { lifecycleRecord() }.getOrNull(),
                devices = runCatching { listDevices() }.getOrNull(),
                brains = runCatching { listBrains() }.getOrNull(),
            )
        val derived = TeamSecurityAggregator.aggregate(inputs)
        // Announce only the first critical reason that has not been announced before.
        val newCritical =
            derived.notifications.firstOrNull {
                // This picks from the unfiltered list, so a dismissed critical reason that was
                // never announced can still be announced.
                it.severity == TeamSecuritySeverity.CRITICAL && it.reasonToken !in announced
            }
        newCritical?.let { announced += it.reasonToken }
        // With no new critical reason the previous announcement is kept: if refresh one announces
        // A and refresh two finds only A again, the text for A remains.
        mutableState.update { state ->
            state.copy(
                loading = false,
                notifications =
                    derived.notifications.filterNot { it.reasonToken in dismissed },
                diagnostics = derived.diagnostics,
                devicesUnavailable = inputs.devices == null,
                brainsUnavailable = inputs.brains == null,
                announcement =
                    newCritical?.let {
                        Strings.teamSecurityNotificationText(it.reasonToken, it.count)
                    } ?: state.announcement,
            )
        }
    }
}
