package com.dordatro.desktop.core.auth.team

/**
 * The caller's authorization [role] and the device list shown by the admin settings
 * list/details UI.
 */
data class TeamDeviceAdminList(val role: String, val devices: List<TeamDeviceAdminEntry>)
