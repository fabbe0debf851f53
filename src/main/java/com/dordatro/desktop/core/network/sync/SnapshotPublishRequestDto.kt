/*
 * Holds one snapshot publish request as an immutable value, with sequence, count, epoch and size
 * values kept as strings rather than numbers.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses property names as field names, and since no property has a
 * default, decoding fails if any field is missing.
 */
@Serializable
data class SnapshotPublishRequestDto(
    val streamKind: String,
    val streamId: String,
    val baseServerSeq: String,
    val resourceCount: String,
    val snapshotBlobId: String,
    val keyEpoch: String,
    val ciphertextSha256: String,
    val ciphertextSize: String,
    val manifestSha256: String,
    val manifestBlobIds: List<String>,
    val supportedEntityTypes: List<Int>,
    val signature: String,
)
