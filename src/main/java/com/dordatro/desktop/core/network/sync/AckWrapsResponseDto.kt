/*
 * Serializable response carrying a single state value as a plain string.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class AckWrapsResponseDto(
    val state: String,
)
