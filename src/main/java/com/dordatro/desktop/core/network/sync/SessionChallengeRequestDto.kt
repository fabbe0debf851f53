/*
 * Serializable holder for a single deviceId string, encoded under its property name.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class SessionChallengeRequestDto(
    val deviceId: String
)
