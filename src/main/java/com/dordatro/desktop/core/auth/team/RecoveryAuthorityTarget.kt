package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

// ── Task models ─────────────────────────────────────────────────────────────

/** A target device and its X25519 public key. */
data class RecoveryAuthorityTarget(
    val deviceId: DeviceId,
    val x25519PublicKey: ByteArray,
)
