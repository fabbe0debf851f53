/*
 * Serializable record of one key scope's kind, id, epoch and current flag.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class KeyScopeDto(
    val scopeKind: String,
    val scopeId: String,
    val epoch: String,
    val isCurrent: Boolean,
)
