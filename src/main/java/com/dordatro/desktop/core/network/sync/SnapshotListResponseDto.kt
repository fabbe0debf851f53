/*
 * Serializable wrapper carrying one list of snapshot descriptor objects.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotListResponseDto(
    val snapshots: List<SnapshotDescriptorDto>,
)
