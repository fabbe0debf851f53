/*
 * Works out the lock reason for a team workspace from its local state, its server lifecycle record
 * and whether sync is idle, and returns null when the workspace is usable. The local state decides
 * most cases directly. Only the suspended and temporarily paused states read the server record
 * through lockReasonFromServer.
 */
@file:JvmName("TeamLockReasonKt")

package com.dordatro.desktop.core.domain.team

private val PAUSED_MEMBERSHIP: Set<String> = setOf("SUSPENDED", "IDENTITY_INACTIVE")
private val SETTING_UP_MEMBERSHIP: Set<String> = setOf("JOINING", "PRE_PROVISIONING")

fun teamLockReason(
    workspaceState: TeamWorkspaceState?,
    lifecycle: TeamWorkspaceLifecycleRecord?,
    syncIdle: Boolean
): TeamLockReason? =
    when (workspaceState) {
        null -> TeamLockReason.UNAVAILABLE
        TeamWorkspaceState.JOINING -> null
        // Unlocked only when the record's access permits opening the database and sync is idle. A
        // null record or a busy sync gives UNAVAILABLE.
        TeamWorkspaceState.ACTIVE, TeamWorkspaceState.BILLING_SUSPENDED ->
            if (lifecycle?.access?.permitsDatabaseOpen == true && syncIdle) {
                null
            } else {
                TeamLockReason.UNAVAILABLE
            }
        TeamWorkspaceState.LEAVING -> TeamLockReason.LEAVING
        TeamWorkspaceState.DEVICE_BLOCKED -> TeamLockReason.DEVICE_BLOCKED
        TeamWorkspaceState.ACCESS_REVOKED -> TeamLockReason.NO_LONGER_MEMBER
        TeamWorkspaceState.SUSPENDED, TeamWorkspaceState.PAUSED_TEMPORARILY ->
            lifecycle?.lockReasonFromServer() ?: TeamLockReason.UNAVAILABLE
    }

private fun TeamWorkspaceLifecycleRecord.lockReasonFromServer(): TeamLockReason =
    when (access) {
        TeamLifecycleAccess.DEVICE_BLOCKED -> TeamLockReason.DEVICE_BLOCKED
        TeamLifecycleAccess.ACCESS_REVOKED, TeamLifecycleAccess.REMOVED -> TeamLockReason.NO_LONGER_MEMBER
        // Paused membership is checked before the setup checks. For example, membership SUSPENDED
        // with device PENDING gives ACCESS_PAUSED, not AWAITING_APPROVAL.
        TeamLifecycleAccess.SUSPENDED ->
            when {
                membershipState in PAUSED_MEMBERSHIP -> TeamLockReason.ACCESS_PAUSED
                membershipState in SETTING_UP_MEMBERSHIP ||
                    deviceAuthorizationState == "PENDING" -> TeamLockReason.AWAITING_APPROVAL
                else -> TeamLockReason.UNAVAILABLE
            }
        TeamLifecycleAccess.ACTIVE, TeamLifecycleAccess.BILLING_SUSPENDED -> TeamLockReason.UNAVAILABLE
    }
