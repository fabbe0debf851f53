/*
 * Holds a brain's content key wrapped for one target device, with the operation id, recovery key
 * version and id, content epoch, wrap algorithm version, and an expiry kept as a plain string.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId

data class CurrentScreenBreakGlassWrap(
    val operationId: String,
    val brainId: BrainId,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val contentEpoch: Long,
    val targetDeviceId: DeviceId,
    val wrappedContentKey: ByteArray,
    val wrapAlgorithmVersion: Int,
    val expiresAt: String,
)
