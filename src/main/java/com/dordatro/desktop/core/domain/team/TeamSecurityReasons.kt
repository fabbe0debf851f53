/*
 * Fixed string tokens that the aggregator puts into notifications, each with a severity chosen
 * there. Changing a string value changes what consumers receive, even though the Kotlin constant
 * names stay the same.
 */
package com.dordatro.desktop.core.domain.team

/**
 * Canonical reason-token vocabulary the security layer emits.
 */
object TeamSecurityReasons {
    // Lifecycle / membership
    const val MEMBERSHIP_SUSPENDED = "TEAM_MEMBERSHIP_SUSPENDED"
    const val MEMBERSHIP_REMOVED = "TEAM_MEMBERSHIP_REMOVED"
    const val ACCESS_REVOKED = "TEAM_ACCESS_REVOKED"
    const val THIS_DEVICE_BLOCKED = "TEAM_THIS_DEVICE_BLOCKED"
    const val BILLING_SUSPENDED = "TEAM_BILLING_SUSPENDED"

    // Purge / outbox / cleanup
    const val PURGE_IN_PROGRESS = "TEAM_WORKSPACE_PURGE_IN_PROGRESS"
    const val OUTBOX_FROZEN = "TEAM_OUTBOX_FROZEN"
    const val PROVIDER_CLEANUP_FAILED = "TEAM_PROVIDER_CLEANUP_FAILED"
    const val PROVIDER_SYNC_PENDING = "TEAM_PROVIDER_SYNC_PENDING"
    const val LIFECYCLE_ERROR = "TEAM_LIFECYCLE_ERROR"

    // Devices
    const val DEVICES_PENDING_APPROVAL = "TEAM_DEVICES_PENDING_APPROVAL"
    const val DEVICES_BLOCKED = "TEAM_DEVICES_BLOCKED"

    // Brains
    const val BRAIN_KEYS_PENDING = "TEAM_BRAIN_KEYS_PENDING"
    const val BRAIN_ACCESS_REVOKING = "TEAM_BRAIN_ACCESS_REVOKING"
    const val BRAIN_PROVIDER_PENDING = "TEAM_BRAIN_PROVIDER_PENDING"
}
