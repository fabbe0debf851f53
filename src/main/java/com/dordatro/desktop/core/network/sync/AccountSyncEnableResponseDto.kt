/*
 * Serializable response with sync space ID, device ID and participation purpose strings.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class AccountSyncEnableResponseDto(
    val syncSpaceId: String,
    val deviceId: String,
    val participationPurpose: String,
)
