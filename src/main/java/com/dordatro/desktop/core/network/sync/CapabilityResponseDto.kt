/*
 * Serializable reply holding a capability string, its expiry in seconds, and protocol version.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class CapabilityResponseDto(
    val capability: String,
    val expiresInSeconds: Int,
    val protocolVersion: Int
)
