/*
 * Serializable holder for one state string, with no default value, so input without that field
 * fails to decode.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class BlobStateResponseDto(
    val state: String,
)
