package com.dordatro.desktop.core.data.team

/** One audit/security event. */
data class TeamAuditEvent(
    val eventId: String,
    val eventType: String,
    val severity: String,
    val occurredAt: String,
    val actorPrincipalId: String?,
    val targetRef: String?,
    val reasonCode: String?,
    /** Hash-chain digest. */
    val chainHash: String,
)
