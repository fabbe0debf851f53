/*
 * Pairs a device's authorization state, kept as a plain string, with an isSelf flag.
 */
package com.dordatro.desktop.core.domain.team

data class TeamDeviceObservation(
    val authorizationState: String,
    val isSelf: Boolean,
)
