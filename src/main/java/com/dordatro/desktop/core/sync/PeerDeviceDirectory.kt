package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.SyncStream

/**
 * Peer-key directory abstraction. Provides ed25519 public keys and owning principals for peer devices.
 */
interface PeerDeviceDirectory {
    /** Returns the ed25519 public key for [deviceId], or `null` if unknown. */
    fun ed25519PublicKey(deviceId: DeviceId): ByteArray?

    /** Stream-scoped key lookup; defaults to [ed25519PublicKey] by device alone. */
    fun ed25519PublicKey(stream: SyncStream, deviceId: DeviceId): ByteArray? = ed25519PublicKey(deviceId)

    /** The owning principal for [deviceId], or `null` if unknown. */
    fun ownerPrincipalId(deviceId: DeviceId): PrincipalId? = null

    /** Stream-scoped owner lookup; defaults to [ownerPrincipalId] by device alone. */
    fun ownerPrincipalId(stream: SyncStream, deviceId: DeviceId): PrincipalId? = ownerPrincipalId(deviceId)
}
