/*
 * Serializable body pairing a request id and a millisecond client timestamp with a signature
 * string.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class RevokeDeviceRequestDto(
    val requestId: String,
    val clientTimestampMillis: Long,
    val signature: String,
)
