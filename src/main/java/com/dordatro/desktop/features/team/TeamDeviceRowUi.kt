package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState

/**
 * Device row for the team UI.
 *
 * @property deviceId identifier of the device.
 * @property displayName optional name to show for the device.
 * @property authorizationState authorization state of the device.
 * @property isSelf whether this row is the local device.
 * @property canAdminister whether the device may be administered.
 */
data class TeamDeviceRowUi(
    val deviceId: String,
    val displayName: String? = null,
    val authorizationState: TeamDeviceAuthorizationState,
    val isSelf: Boolean,
    val canAdminister: Boolean,
)
