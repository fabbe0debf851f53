package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

/** Wrapped recovery capability for one target device. */
data class RecoveryAuthorityDeviceWrap(
    val targetDeviceId: DeviceId,
    val wrappedRecoveryCapability: ByteArray,
    val wrapAlgorithmVersion: Int = 1,
)
