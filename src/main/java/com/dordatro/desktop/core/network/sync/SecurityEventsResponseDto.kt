/*
 * Serializable wrapper around a required list of security event records.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class SecurityEventsResponseDto(
    val events: List<SecurityEventDto>,
)
