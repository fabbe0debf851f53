/*
 * Holds a serializable descriptor of one stream snapshot: its stream, base sequence, ciphertext
 * blob, key epoch, hashes, size, publisher and signature.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

/**
 * Only the two lists have defaults, so decoding treats them as empty when absent and fails on any
 * other missing field; sequence, size and count are carried as strings.
 */
@Serializable
data class SnapshotDescriptorDto(
    val streamKind: String,
    val streamId: String,
    val baseServerSeq: String,
    val snapshotBlobId: String,
    val keyEpoch: String,
    val ciphertextSha256: String,
    val ciphertextSize: String,
    val manifestSha256: String,
    val manifestBlobIds: List<String> = emptyList(),
    val supportedEntityTypes: List<Int> = emptyList(),
    val resourceCount: String,
    val publisherDeviceId: String,
    val signature: String,
    val snapshotVersion: Int,
    val protocolVersion: Int
)
