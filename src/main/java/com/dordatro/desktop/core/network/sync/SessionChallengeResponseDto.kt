/*
 * Serializable pair of challengeId and nonce strings, both required when decoding.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class SessionChallengeResponseDto(
    val challengeId: String,
    val nonce: String
)
