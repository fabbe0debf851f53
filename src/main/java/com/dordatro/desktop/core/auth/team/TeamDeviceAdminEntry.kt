package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * One device row for the settings list/details: authorization fields plus the optional
 * [enrollmentId] join key. [isSelf] marks the caller's own device so the UI can gate
 * self-row actions.
 */
data class TeamDeviceAdminEntry(
    val deviceId: DeviceId,
    val authorizationState: TeamDeviceAuthorizationState,
    val authorizationVersion: Long,
    val enrollmentState: String,
    val globalState: String,
    val ownerPrincipalId: PrincipalId?,
    val isSelf: Boolean,
    val enrollmentId: String?,
    val displayName: String?,
    val x25519PublicKey: ByteArray?,
    val ed25519PublicKey: ByteArray?,
)
