/*
 * Holds membership state, version and provider cleanup status after leaving.
 */
package com.dordatro.desktop.core.auth.team

data class TeamLeaveProof(
    val membershipState: String,
    val membershipVersion: Long,
    val providerCleanupStatus: String,
)
