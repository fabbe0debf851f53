/*
 * Serializable URL with an integer lifetime in seconds; keyEpoch defaults to null when absent from
 * the input.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class BlobUrlResponseDto(
    val url: String,
    val expiresInSeconds: Int,
    val keyEpoch: String? = null,
)
