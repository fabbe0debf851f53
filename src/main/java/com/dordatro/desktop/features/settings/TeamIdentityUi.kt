package com.dordatro.desktop.features.settings

/**
 * Presentation state of team identity sign-in.
 */
data class TeamIdentityUi(
    val configured: Boolean = false,
    val signedIn: Boolean = false,
    val providerUnavailable: Boolean = false,
)
