/*
 * Pairs one target device id with the public key bytes held for it.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

data class ScreenBreakGlassDeliveryTarget(
    val deviceId: DeviceId,
    val x25519PublicKey: ByteArray,
)
