/*
 * Serializable wrapper carrying the list of accepted entries from a push response.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class PushResponseDto(
    val accepted: List<AcceptedEntryDto>,
)
