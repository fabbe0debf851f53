/*
 * Gathers team lifecycle, membership, device, entitlement, outbox and purge status into one
 * immutable value, where every field is nullable so any part may be absent.
 */
package com.dordatro.desktop.core.domain.team

import java.time.Instant

/**
 * Device counts are keyed by plain strings, while brain counts are keyed by TeamBrainAccessState
 * and TeamBrainLifecycle.
 */
data class TeamDiagnosticsSnapshot(
    val access: TeamLifecycleAccess?,
    val membershipState: String?,
    val membershipVersion: Long?,
    val deviceAuthorizationState: String?,
    val deviceAuthorizationVersion: Long?,
    val entitlementStatus: String?,
    val commercialPolicyVersion: Long?,
    val pendingOutboxCount: Long?,
    val purgePhase: TeamPurgePhase?,
    val providerCleanupStatus: ProviderCleanupStatus?,
    val lastErrorCode: String?,
    val lifecycleUpdatedAt: Instant?,
    val deviceCounts: Map<String, Int>?,
    val brainAccessCounts: Map<TeamBrainAccessState, Int>?,
    val brainLifecycleCounts: Map<TeamBrainLifecycle, Int>?,
)
