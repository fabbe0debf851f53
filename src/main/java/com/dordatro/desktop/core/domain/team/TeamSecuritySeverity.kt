package com.dordatro.desktop.core.domain.team

/**
 * Severity tier for sanitized notifications.
 */
enum class TeamSecuritySeverity {
    /** Informational. */
    INFO,

    /** Action recommended (e.g. pending approvals, failed cleanup). */
    WARNING,

    /** Access-ending or destructive condition. */
    CRITICAL,
}
