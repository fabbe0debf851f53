package com.dordatro.desktop.core.data.team

/** One page of audit/security events. */
data class TeamAuditPage(
    val events: List<TeamAuditEvent>,
    /** Cursor for the next page; null when there is none. */
    val nextBefore: String?,
)
