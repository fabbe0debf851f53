/*
 * Immutable record carrying the ids, recovery key details, content epoch and version numbers for
 * one break-glass capability task, with no logic of its own.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * The expiry is kept as an unparsed String.
 */
data class ScreenBreakGlassCapabilityTask(
    val requestId: String,
    val operationId: String,
    val organizationId: String,
    val syncSpaceId: String,
    val brainId: BrainId,
    val targetDeviceId: DeviceId,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val contentEpoch: Long,
    val operationVersion: Long,
    val brainAuthorizationVersion: Long,
    val membershipVersion: Long,
    val deviceAuthorizationVersion: Long,
    val expiresAt: String,
)
