/*
 * Serializable record pairing a localSeq string with a serverSeq string.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class AcceptedEntryDto(
    val localSeq: String,
    val serverSeq: String,
)
