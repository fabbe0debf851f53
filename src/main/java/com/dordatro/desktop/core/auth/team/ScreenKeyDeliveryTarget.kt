package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * Docelowy device dostarczenia klucza wraz z jego kluczem publicznym X25519.
 */
data class ScreenKeyDeliveryTarget(
    val deviceId: DeviceId,
    val x25519PublicKey: ByteArray,
)
