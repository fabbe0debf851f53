/*
 * Holds a device's signed challenge fields (nonce, client timestamp, signature) for
 * kotlinx.serialization encoding.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class SessionExchangeRequestDto(
    val challengeId: String,
    val deviceId: String,
    val nonce: String,
    val clientTimestampMillis: Long,
    val signature: String,
)
