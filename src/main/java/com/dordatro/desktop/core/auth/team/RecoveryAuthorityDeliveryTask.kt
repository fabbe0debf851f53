package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

// ── Delivery task ───────────────────────────────────────────────────────────

data class RecoveryAuthorityDeliveryTask internal constructor(
    val taskId: String,
    val organizationId: String,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val authorityPrincipalId: String,
    val authorityDeviceId: DeviceId,
    val expectedPolicyVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    /** Target devices (id + X25519 public key). */
    val targets: List<RecoveryAuthorityTarget>,
)
