/*
 * Pairs an acknowledgment task with the package SHA-256 digest, the publisher device and the
 * signature bytes.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

data class ScreenRecoveryPackageAckCommit(
    val task: ScreenRecoveryPackageAckTask,
    val packageSha256: ByteArray,
    val publisherDeviceId: DeviceId,
    val signature: ByteArray,
)
