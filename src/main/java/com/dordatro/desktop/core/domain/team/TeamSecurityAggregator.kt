/*
 * Turns a snapshot of team workspace lifecycle, device and brain state into a list of user-facing
 * security notifications plus a raw diagnostics snapshot, with no I/O. `aggregate` runs three
 * independent translators, one per input section, and concatenates their output in a fixed order:
 * lifecycle, then devices, then brains. Each section is nullable, and a null section contributes
 * no notifications and null diagnostics fields. Device and brain signals are collapsed into one
 * notification per reason carrying a `count`, rather than one entry per item.
 */
package com.dordatro.desktop.core.domain.team

/**
 * Pure translator from TeamSecurityInputs to TeamSecurityStatus / TeamDiagnosticsSnapshot.
 * This layer adds no I/O; missing inputs yield no notifications and null diagnostics fields.
 */
object TeamSecurityAggregator {

    /**
     * Notification order follows the `addAll` order, so lifecycle items always come before device
     * and brain items; if all three inputs are null the list is empty.
     */
    fun aggregate(inputs: TeamSecurityInputs): TeamSecurityStatus {
        val items = buildList {
            addAll(lifecycleNotifications(inputs.lifecycle))
            addAll(deviceNotifications(inputs.devices))
            addAll(brainNotifications(inputs.brains))
        }
        return TeamSecurityStatus(items, diagnostics(inputs))
    }

    private fun lifecycleNotifications(record: TeamWorkspaceLifecycleRecord?): List<TeamSecurityNotification> {
        if (record == null) return emptyList()
        val out = mutableListOf<TeamSecurityNotification>()
        // The access state yields at most one notification, and ACTIVE yields none; the purge,
        // outbox, cleanup and error checks below are independent and can add more on top.
        when (record.access) {
            TeamLifecycleAccess.SUSPENDED ->
                out += TeamSecurityNotification(TeamSecurityReasons.MEMBERSHIP_SUSPENDED, TeamSecuritySeverity.WARNING)
            TeamLifecycleAccess.DEVICE_BLOCKED ->
                out += TeamSecurityNotification(TeamSecurityReasons.THIS_DEVICE_BLOCKED, TeamSecuritySeverity.CRITICAL)
            TeamLifecycleAccess.ACCESS_REVOKED ->
                out += TeamSecurityNotification(TeamSecurityReasons.ACCESS_REVOKED, TeamSecuritySeverity.CRITICAL)
            TeamLifecycleAccess.REMOVED ->
                out += TeamSecurityNotification(TeamSecurityReasons.MEMBERSHIP_REMOVED, TeamSecuritySeverity.CRITICAL)
            TeamLifecycleAccess.BILLING_SUSPENDED ->
                out += TeamSecurityNotification(TeamSecurityReasons.BILLING_SUSPENDED, TeamSecuritySeverity.WARNING)
            TeamLifecycleAccess.ACTIVE -> Unit
        }
        // Any purge phase other than NONE or COMPLETE counts as in progress, so a new intermediate
        // phase is reported as CRITICAL without any change here.
        if (record.purgePhase != TeamPurgePhase.NONE && record.purgePhase != TeamPurgePhase.COMPLETE) {
            out += TeamSecurityNotification(TeamSecurityReasons.PURGE_IN_PROGRESS, TeamSecuritySeverity.CRITICAL)
        }
        if (record.outboxDisposition == TeamOutboxDisposition.FROZEN) {
            out += TeamSecurityNotification(TeamSecurityReasons.OUTBOX_FROZEN, TeamSecuritySeverity.WARNING)
        }
        // Statuses other than FAILED, PENDING and RETRYING produce nothing.
        when (record.providerCleanupStatus) {
            ProviderCleanupStatus.FAILED ->
                out += TeamSecurityNotification(TeamSecurityReasons.PROVIDER_CLEANUP_FAILED, TeamSecuritySeverity.WARNING)
            ProviderCleanupStatus.PENDING, ProviderCleanupStatus.RETRYING ->
                out += TeamSecurityNotification(TeamSecurityReasons.PROVIDER_SYNC_PENDING, TeamSecuritySeverity.INFO)
            else -> Unit
        }
        // Only the presence of an error code matters here; the code itself appears only in the
        // diagnostics. Example: a SUSPENDED record with a FROZEN outbox and an error code yields
        // three notifications, in the order suspended, outbox frozen, lifecycle error.
        if (record.lastErrorCode != null) {
            out += TeamSecurityNotification(TeamSecurityReasons.LIFECYCLE_ERROR, TeamSecuritySeverity.WARNING)
        }
        return out
    }

    private fun deviceNotifications(devices: List<TeamDeviceObservation>?): List<TeamSecurityNotification> {
        if (devices == null) return emptyList()
        val out = mutableListOf<TeamSecurityNotification>()
        // The local device (`isSelf`) is left out of both counts, and the states are matched as
        // exact strings, so any other spelling or state is not counted.
        val pending = devices.count { !it.isSelf && it.authorizationState == "PENDING" }
        if (pending > 0) out += TeamSecurityNotification(
            TeamSecurityReasons.DEVICES_PENDING_APPROVAL,
            TeamSecuritySeverity.WARNING,
            count = pending,
        )
        // Blocked peer devices are INFO, while pending ones above are WARNING.
        val blocked = devices.count { !it.isSelf && it.authorizationState == "BLOCKED" }
        if (blocked > 0) out += TeamSecurityNotification(
            TeamSecurityReasons.DEVICES_BLOCKED,
            TeamSecuritySeverity.INFO,
            count = blocked,
        )
        return out
    }

    private fun brainNotifications(brains: List<com.dordatro.desktop.core.domain.team.TeamBrainSummary>?): List<TeamSecurityNotification> {
        if (brains == null) return emptyList()
        val out = mutableListOf<TeamSecurityNotification>()
        val pendingKeys = brains.count { it.accessState == TeamBrainAccessState.PENDING_KEY_DELIVERY }
        if (pendingKeys > 0) out += TeamSecurityNotification(
            TeamSecurityReasons.BRAIN_KEYS_PENDING,
            TeamSecuritySeverity.WARNING,
            count = pendingKeys,
        )
        val revoking = brains.count { it.accessState == TeamBrainAccessState.REVOKING }
        if (revoking > 0) out += TeamSecurityNotification(
            TeamSecurityReasons.BRAIN_ACCESS_REVOKING,
            TeamSecuritySeverity.INFO,
            count = revoking,
        )
        // Each brain is counted once even if both fields match. Example: one brain with both
        // fields PROVIDER_PENDING and one with only the lifecycle PROVIDER_PENDING give count = 2.
        val providerPending = brains.count {
            it.accessState == TeamBrainAccessState.PROVIDER_PENDING ||
                it.lifecycle == TeamBrainLifecycle.PROVIDER_PENDING
        }
        if (providerPending > 0) out += TeamSecurityNotification(
            TeamSecurityReasons.BRAIN_PROVIDER_PENDING,
            TeamSecuritySeverity.INFO,
            count = providerPending,
        )
        return out
    }

    /**
     * Copies raw lifecycle fields and builds per-state tallies without filtering, so unlike the
     * notifications the device counts include the local device. A null list gives a null map,
     * while an empty list gives an empty map.
     */
    private fun diagnostics(inputs: TeamSecurityInputs): TeamDiagnosticsSnapshot {
        val lifecycle = inputs.lifecycle
        return TeamDiagnosticsSnapshot(
            access = lifecycle?.access,
            membershipState = lifecycle?.membershipState,
            membershipVersion = lifecycle?.membershipVersion,
            deviceAuthorizationState = lifecycle?.deviceAuthorizationState,
            deviceAuthorizationVersion = lifecycle?.deviceAuthorizationVersion,
            entitlementStatus = lifecycle?.entitlementStatus,
            commercialPolicyVersion = lifecycle?.commercialPolicyVersion,
            pendingOutboxCount = lifecycle?.pendingOutboxCount,
            purgePhase = lifecycle?.purgePhase,
            providerCleanupStatus = lifecycle?.providerCleanupStatus,
            lastErrorCode = lifecycle?.lastErrorCode,
            lifecycleUpdatedAt = lifecycle?.updatedAt,
            deviceCounts = inputs.devices
                ?.groupingBy { it.authorizationState }?.eachCount(),
            brainAccessCounts = inputs.brains
                ?.groupingBy { it.accessState }?.eachCount(),
            brainLifecycleCounts = inputs.brains
                ?.groupingBy { it.lifecycle }?.eachCount(),
        )
    }
}
