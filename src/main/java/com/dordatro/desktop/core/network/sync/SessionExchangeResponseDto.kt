/*
 * Holds an access token and its lifetime in seconds, for kotlinx.serialization.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class SessionExchangeResponseDto(
    val accessToken: String,
    val expiresInSeconds: Int,
)
