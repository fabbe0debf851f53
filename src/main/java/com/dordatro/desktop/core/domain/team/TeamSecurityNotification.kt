package com.dordatro.desktop.core.domain.team

/**
 * One reason-token-keyed notification.
 *
 * `count` lets aggregated notifications (e.g. "3 devices pending") preserve volume
 * without multiplying entries. `1` for one-shot signals.
 */
data class TeamSecurityNotification(
    val reasonToken: String,
    val severity: TeamSecuritySeverity,
    val count: Int = 1,
)
