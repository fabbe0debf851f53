package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * Result of setting a device's authorization state.
 */
data class TeamDeviceAuthorizationResult(
    val deviceId: DeviceId,
    val authorizationState: TeamDeviceAuthorizationState,
    val authorizationVersion: Long,
)
