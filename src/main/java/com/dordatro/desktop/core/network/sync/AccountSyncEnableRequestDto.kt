/*
 * Serializable request body carrying a protocol version and a recovery acknowledgement flag.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class AccountSyncEnableRequestDto(
    val protocolVersion: Int,
    val recoveryAcknowledged: Boolean,
)
