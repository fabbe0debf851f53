/*
 * Serializable wrapper that decodes a device list into DeviceListEntryDto entries.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class DeviceListResponseDto(val devices: List<DeviceListEntryDto>)
