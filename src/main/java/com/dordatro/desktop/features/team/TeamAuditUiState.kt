/*
 * Holds the audit screen's display state; seriousCount is recomputed on every read, counting
 * events whose severity teamAuditIsSerious accepts.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.TeamAuditEvent

data class TeamAuditUiState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val events: List<TeamAuditEvent> = emptyList(),
    val nextBefore: String? = null,
    val forbidden: Boolean = false,
    val error: String? = null,
) {
    val seriousCount: Int get() = events.count { teamAuditIsSerious(it.severity) }
}
