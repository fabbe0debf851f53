/*
 * Holds a wrapped content key for one target device and content epoch; the algorithm version
 * defaults to 1.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

data class ScreenBreakGlassContentKeyWrap(
    val targetDeviceId: DeviceId,
    val contentEpoch: Long,
    val wrappedContentKey: ByteArray,
    val wrapAlgorithmVersion: Int = 1,
)
