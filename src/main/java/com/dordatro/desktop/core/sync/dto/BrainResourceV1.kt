/*
 * Serializes a brain's id, name and creation time to UTF-8 JSON bytes and back through the
 * package's shared codec. RESOURCE_VERSION numbers this payload schema as 1.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/** JSON payload for a `Brain` resource. */
@Serializable
data class BrainResourceV1(
    val brainId: String,
    val name: String,
    val createdAtEpochMillis: Long,
) {
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        const val RESOURCE_VERSION = 1

        fun decode(payload: ByteArray): BrainResourceV1 =
            codec.decodeFromString(serializer(), payload.decodeToString())
    }
}
