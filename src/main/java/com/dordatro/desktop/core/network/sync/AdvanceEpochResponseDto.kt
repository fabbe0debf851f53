/*
 * Serializable response body carrying one current epoch value, held as a string.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class AdvanceEpochResponseDto(
    val currentEpoch: String,
)
