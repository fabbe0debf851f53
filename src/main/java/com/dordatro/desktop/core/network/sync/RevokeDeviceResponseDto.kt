/*
 * Serializable response whose single state field is plain text, not an enum.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class RevokeDeviceResponseDto(
    val state: String,
)
