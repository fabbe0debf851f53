/*
 * Carries one principal's team identity, provider details, effective state and version counters
 * for a workspace as an immutable value.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import java.time.Instant

/**
 * Only syncSpaceId, sessionAlias and providerOrganizationRef may be null, and only
 * providerOrganizationRef has a default, so callers can omit it.
 */
data class TeamPrincipalProfile(
    val workspaceId: WorkspaceId,
    val principalId: PrincipalId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId?,
    val provider: String,
    val providerEnvironment: String,
    val externalSubjectRef: String,
    val sessionAlias: String?,
    val effectiveState: EffectiveTeamState,
    val updatedAt: Instant,
    val membershipVersion: Long,
    val deviceAuthorizationVersion: Long,
    val workspaceState: TeamWorkspaceState,
    val providerOrganizationRef: String? = null,
)
