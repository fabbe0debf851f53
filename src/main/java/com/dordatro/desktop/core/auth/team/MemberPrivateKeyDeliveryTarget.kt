/*
 * Pairs a device ID with that device's X25519 public key as a delivery target.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

data class MemberPrivateKeyDeliveryTarget(
    val deviceId: DeviceId,
    val x25519PublicKey: ByteArray
)
