/*
 * Bundles team security notifications with one diagnostics snapshot as a single immutable value.
 */
package com.dordatro.desktop.core.domain.team

data class TeamSecurityStatus(
    val notifications: List<TeamSecurityNotification>,
    val diagnostics: TeamDiagnosticsSnapshot,
)
