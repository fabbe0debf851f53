/*
 * A security event record whose actor and target device ids may be null.
 */
package com.dordatro.desktop.core.domain.sync

import java.time.Instant

data class SecurityEvent(
    val seq: Long,
    val eventType: String,
    val actorDeviceId: String?,
    val targetDeviceId: String?,
    val createdAt: Instant,
)
