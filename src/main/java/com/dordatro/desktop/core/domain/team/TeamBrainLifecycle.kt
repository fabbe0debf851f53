/*
 * Lists Brain lifecycle stages, declared from PROVIDER_PENDING through ARCHIVED, DELETING and
 * DELETED.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamBrainLifecycle {
    PROVIDER_PENDING,
    ACTIVE,
    ARCHIVED,
    DELETING,
    DELETED,
}
