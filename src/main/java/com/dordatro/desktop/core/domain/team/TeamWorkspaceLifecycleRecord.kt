/*
 * Holds one immutable snapshot of a team workspace's lifecycle for a principal, pairing
 * membership, device authorization and entitlement states, kept as plain strings, with their
 * version counters, outbox and purge progress, and the last error code.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import java.time.Instant

/**
 * As a data class, equality compares every field, updatedAt included.
 */
data class TeamWorkspaceLifecycleRecord(
    val workspaceId: WorkspaceId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val principalId: PrincipalId,
    val access: TeamLifecycleAccess,
    val membershipState: String,
    val deviceAuthorizationState: String,
    val entitlementStatus: String,
    val membershipVersion: Long,
    val deviceAuthorizationVersion: Long,
    val commercialPolicyVersion: Long,
    val pendingOutboxCount: Long,
    val outboxDisposition: TeamOutboxDisposition,
    val purgePhase: TeamPurgePhase,
    val providerCleanupStatus: ProviderCleanupStatus,
    val lastErrorCode: String?,
    val updatedAt: Instant
)
