package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * One entry of a [BrainHistoricalPeers] list.
 *
 * @property deviceId the stable device identity of the historical peer.
 * @property ownerPrincipalId the owner principal of the historical device.
 * @property ed25519PublicKey the Ed25519 public key of the peer's signing identity.
 */
data class BrainHistoricalPeer(
    val deviceId: DeviceId,
    val ownerPrincipalId: PrincipalId,
    val ed25519PublicKey: ByteArray,
)
