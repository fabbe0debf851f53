/*
 * Records a subject's device list, which may be null, with its fetch time.
 */
package com.dordatro.desktop.core.billing

import java.time.Instant

data class DevicesSnapshot(
    val subject: String,
    val devices: AccountDevices?,
    val fetchedAt: Instant,
)
