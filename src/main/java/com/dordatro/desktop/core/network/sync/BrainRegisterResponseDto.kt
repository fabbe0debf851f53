/*
 * Serializable reply to a brain registration, carrying only the current epoch string.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class BrainRegisterResponseDto(val currentEpoch: String)
