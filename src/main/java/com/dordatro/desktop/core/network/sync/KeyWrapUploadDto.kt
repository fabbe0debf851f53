/*
 * Serializable payload carrying one wrapped key for a target device, tied to a scope and epoch.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class KeyWrapUploadDto(
    val scopeKind: String,
    val scopeId: String,
    val epoch: String,
    val targetDeviceId: String,
    val wrappedKey: String,
    val wrapAlgorithmVersion: Int,
)
