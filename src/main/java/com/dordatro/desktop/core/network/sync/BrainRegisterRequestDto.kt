/*
 * Serializable request payload carrying only a brainId string, which is required.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class BrainRegisterRequestDto(
    val brainId: String,
)
