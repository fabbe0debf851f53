package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * A pinned peer device together with its owning principal and ed25519 public key.
 */
data class PeerKeyPin(
    val deviceId: DeviceId,
    val principalId: PrincipalId,
    val ed25519PublicKey: ByteArray,
)
