/*
 * Serializable wrapper whose single field holds the list of KeyWrapDto entries.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class KeyWrapsResponseDto(
    val wraps: List<KeyWrapDto>,
)
