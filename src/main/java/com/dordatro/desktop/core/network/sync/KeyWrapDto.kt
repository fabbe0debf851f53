package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

// Wire DTO for a single wrapped key. All fields are required; `epoch` is
// carried as a string.
@Serializable
data class KeyWrapDto(
    val scopeKind: String,
    val scopeId: String,
    val epoch: String,
    val wrappedKey: String,
    val wrapAlgorithmVersion: Int,
)
