/*
 * Holds a brain's recovery capability wrapped for one target device, with the recovery key's
 * version and id and the wrap algorithm version.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId

data class CurrentScreenRecoveryWrap(
    val brainId: BrainId,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val targetDeviceId: DeviceId,
    val wrappedRecoveryCapability: ByteArray,
    val wrapAlgorithmVersion: Int,
)
