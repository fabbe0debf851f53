/*
 * Serializable account scope reply with a single required epoch, kept as a string.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class AccountScopeResponseDto(
    val epoch: String,
)
