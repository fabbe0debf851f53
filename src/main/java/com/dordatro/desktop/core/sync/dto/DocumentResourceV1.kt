/*
 * Serializes a document's identity, brain, display name, media type, optional extension, current
 * version id and creation time to UTF-8 JSON bytes and back through the shared codec. All ids
 * travel as plain strings.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/** JSON payload for a `Document` resource: its identity and the version it currently points at. */
@Serializable
data class DocumentResourceV1(
    val documentId: String,
    val brainId: String,
    val displayName: String,
    val mediaType: String,
    val originalExtension: String?,
    val latestVersionId: String,
    val createdAtEpochMillis: Long,
) {
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        const val RESOURCE_VERSION = 1

        fun decode(payload: ByteArray): DocumentResourceV1 =
            codec.decodeFromString(serializer(), payload.decodeToString())
    }
}
