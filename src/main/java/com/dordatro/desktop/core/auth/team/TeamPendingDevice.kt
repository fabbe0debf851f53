/*
 * Groups a device's enrollment data, keeping descriptive text and public keys in two holder
 * objects and exposing their fields through getters that read those holders on each access.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

class TeamPendingDevice(
    val enrollmentId: String,
    val state: String,
    val deviceId: DeviceId,
    val description: TeamPendingDeviceDescription,
    val keys: TeamPendingDeviceKeys,
    val nonce: ByteArray
) {
    val displayName: String get() = description.displayName
    val platform: String get() = description.platform
    val x25519PublicKey: ByteArray get() = keys.x25519PublicKey
    val ed25519PublicKey: ByteArray get() = keys.ed25519PublicKey
}
