package com.dordatro.desktop.core.auth.team

/** Descriptive fields of a pending device. */
class TeamPendingDeviceDescription(
    val displayName: String,
    val platform: String
)
