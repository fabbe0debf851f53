/*
 * Holds the team device rows together with loading, error and content flags. Its getters derive
 * every grouping and count from the single devices list rather than storing them.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.ui.components.ContentState

/**
 * The getters run again on each access, so copies with new devices stay consistent.
 */
data class TeamDevicesUiState(
    val devices: List<TeamDeviceRowUi> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val content: ContentState = ContentState.Unknown,
) {
    /** Devices that need attention. */
    val awaitingApproval: List<TeamDeviceRowUi>
        get() = devices.filter { it.needsAttention() }

    /** Devices that don't need attention. */
    val settled: List<TeamDeviceRowUi>
        get() = devices.filterNot { it.needsAttention() }

    /**
     * Counts BLOCKED rows across the full list, independent of which attention group they fall in.
     */
    val blockedCount: Int
        get() = devices.count { it.authorizationState == TeamDeviceAuthorizationState.BLOCKED }
}
