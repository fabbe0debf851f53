package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * One team device the backend wants a BRAIN key wrap for.
 *
 * @property deviceId the target device id (the wrap recipient).
 * @property x25519PublicKey the target's X25519 public key.
 */
data class BrainKeyDeliveryTarget(
    val deviceId: DeviceId,
    val x25519PublicKey: ByteArray,
)
