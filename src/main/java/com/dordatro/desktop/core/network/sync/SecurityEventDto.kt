/*
 * Serializable security event; actor and target device ids default to null when absent.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class SecurityEventDto(
    val seq: String,
    val eventType: String,
    val actorDeviceId: String? = null,
    val targetDeviceId: String? = null,
    val createdAt: String,
)
