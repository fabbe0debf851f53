/*
 * Holds one member's desired and effective Brain roles, access state and accessVersion; either
 * role may be null.
 */
package com.dordatro.desktop.core.domain.team

data class TeamBrainAccessEntry(
    val memberId: String,
    val desiredRole: TeamBrainRole?,
    val effectiveRole: TeamBrainRole?,
    val accessState: TeamBrainAccessState,
    val accessVersion: Long,
)
