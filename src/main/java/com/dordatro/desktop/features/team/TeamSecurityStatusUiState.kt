/*
 * Immutable state for the team security status screen: notifications, an optional diagnostics
 * snapshot, availability flags and an announcement.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.team.TeamDiagnosticsSnapshot
import com.dordatro.desktop.core.domain.team.TeamSecurityNotification

/**
 * loading defaults to true, so a fresh instance starts in the loading state.
 */
data class TeamSecurityStatusUiState(
    val loading: Boolean = true,
    val notifications: List<TeamSecurityNotification> = emptyList(),
    val diagnostics: TeamDiagnosticsSnapshot? = null,
    val devicesUnavailable: Boolean = false,
    val brainsUnavailable: Boolean = false,
    val showDiagnostics: Boolean = false,
    val announcement: String? = null,
)
