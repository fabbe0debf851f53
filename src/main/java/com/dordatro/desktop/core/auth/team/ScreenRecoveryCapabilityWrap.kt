package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * Wrap Screen recovery capability dla jednego docelowego device-a.
 */
data class ScreenRecoveryCapabilityWrap(
    val targetDeviceId: DeviceId,
    val wrappedRecoveryCapability: ByteArray,
    val wrapAlgorithmVersion: Int = 1,
)
