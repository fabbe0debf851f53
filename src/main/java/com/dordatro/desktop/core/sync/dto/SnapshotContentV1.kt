/*
 * Wraps a snapshot's whole resource list with its format version, and serializes it to UTF-8 JSON
 * bytes and back through the shared codec.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/** The plaintext of one stream's snapshot blob: a format version and every resource. */
@Serializable
data class SnapshotContentV1(
    val formatVersion: Int,
    val resources: List<SnapshotResourceV1>,
) {
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        fun decode(payload: ByteArray): SnapshotContentV1 =
            codec.decodeFromString(serializer(), payload.decodeToString())
    }
}
