/*
 * Serializes one version's metadata to UTF-8 JSON bytes and back through the shared codec: the
 * content hash, size, extractor id and version, and the ids of its source and canonical-text
 * blobs. sourceRevisionId defaults to null, so a payload without it still decodes.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * JSON payload for a `DocumentVersion` resource. The original file and its canonical text travel
 * as two encrypted blobs named here.
 */
@Serializable
data class DocumentVersionResourceV1(
    val versionId: String,
    val documentId: String,
    val contentSha256: String,
    val fileSizeBytes: Long,
    val extractorId: String,
    val extractorVersion: Int,
    val createdAtEpochMillis: Long,
    val sourceBlobId: String,
    val canonicalTextBlobId: String,
    val sourceRevisionId: String? = null,
) {
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        const val RESOURCE_VERSION = 1

        fun decode(payload: ByteArray): DocumentVersionResourceV1 =
            codec.decodeFromString(serializer(), payload.decodeToString())
    }
}
