/*
 * Serializable request body naming a scope by kind and id, plus the epoch the caller expects is
 * current.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class AdvanceEpochRequestDto(
    val scopeKind: String,
    val scopeId: String,
    val expectedCurrentEpoch: String,
)
