/*
 * Turns a workspace lifecycle projection's string states into one access level, and each level
 * reports which operations it allows. Only ACTIVE allows commercial writes and push.
 * BILLING_SUSPENDED also allows opening the database and pulling.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamLifecycleAccess {
    ACTIVE,
    SUSPENDED,
    DEVICE_BLOCKED,
    ACCESS_REVOKED,
    REMOVED,
    BILLING_SUSPENDED;

    val permitsDatabaseOpen: Boolean
        get() = this == ACTIVE || this == BILLING_SUSPENDED

    val permitsCommercialWrites: Boolean
        get() = this == ACTIVE

    val permitsPush: Boolean
        get() = this == ACTIVE

    val permitsPull: Boolean
        get() = this == ACTIVE || this == BILLING_SUSPENDED

    companion object {
        /**
         * Checks run top to bottom, so removal and revocation win over a device block, which wins
         * over suspension. For example, membership ACTIVE, device BLOCKED and entitlement ACTIVE
         * give DEVICE_BLOCKED.
         */
        fun from(projection: TeamWorkspaceLifecycleProjection): TeamLifecycleAccess =
            when {
                projection.membershipState == "REMOVED" -> REMOVED
                projection.membershipState in setOf("REMOVING", "ACCESS_REVOKED") -> ACCESS_REVOKED
                projection.deviceAuthorizationState == "BLOCKED" -> DEVICE_BLOCKED
                projection.membershipState in setOf("SUSPENDED", "IDENTITY_INACTIVE") -> SUSPENDED
                projection.entitlementStatus in setOf("BILLING_SUSPENDED", "EXPIRED", "DISABLED") &&
                    projection.membershipState == "ACTIVE" &&
                    projection.deviceAuthorizationState == "ALLOWED" -> BILLING_SUSPENDED
                projection.membershipState == "ACTIVE" &&
                    projection.deviceAuthorizationState == "ALLOWED" &&
                    projection.entitlementStatus in setOf("ACTIVE", "GRACE", "CANCELLED_END_OF_TERM") -> ACTIVE
                else -> SUSPENDED
            }

        /**
         * A null or unknown stored name falls back to SUSPENDED, which permits nothing.
         */
        fun fromStorage(value: String?): TeamLifecycleAccess =
            entries.firstOrNull { it.name == value } ?: SUSPENDED
    }
}
