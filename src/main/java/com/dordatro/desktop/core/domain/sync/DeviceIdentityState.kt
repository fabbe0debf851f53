/*
 * Holds one device's id, its X25519 and Ed25519 public keys and its global state; equals and
 * hashCode are overridden so the key arrays compare by content, not by array identity.
 */
package com.dordatro.desktop.core.domain.sync

import com.dordatro.desktop.core.domain.ids.DeviceId

data class DeviceIdentityState(
    val deviceId:         DeviceId,
    val x25519PublicKey:  ByteArray,
    val ed25519PublicKey: ByteArray,
    val globalState:      DeviceGlobalState,
) {
    override fun equals(other: Any?): Boolean =
        other is DeviceIdentityState &&
            deviceId == other.deviceId &&
            x25519PublicKey.contentEquals(other.x25519PublicKey) &&
            ed25519PublicKey.contentEquals(other.ed25519PublicKey) &&
            globalState == other.globalState

    /**
     * Mixes the same four fields that equals checks, so equal states always hash alike.
     */
    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + x25519PublicKey.contentHashCode()
        result = 31 * result + ed25519PublicKey.contentHashCode()
        result = 31 * result + globalState.hashCode()
        return result
    }
}
