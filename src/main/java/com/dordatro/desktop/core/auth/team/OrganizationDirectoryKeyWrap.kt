/*
 * Pairs a target device with its wrapped key bytes; the algorithm version defaults to 1.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

data class OrganizationDirectoryKeyWrap(
    val targetDeviceId: DeviceId,
    val wrappedKey: ByteArray,
    val wrapAlgorithmVersion: Int = 1,
)
