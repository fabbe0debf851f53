/*
 * Serializable request body naming a blob, its stream kind and id, key epoch and content role, all
 * as strings.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class BlobReserveRequestDto(
    val blobId: String,
    val streamKind: String,
    val streamId: String,
    val keyEpoch: String,
    val contentRole: String,
)
