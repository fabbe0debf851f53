/*
 * Converts conversation metadata to and from UTF-8 bytes: encode writes this object as text
 * through the shared codec, and decode reads that text back with the same generated serializer.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * Versioned metadata for a conversation.
 */
@Serializable
data class ChatThreadResourceV1(
    val threadId: String,
    val title: String,
    val scopeBrainIds: List<String>,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
) {
    companion object {
        const val RESOURCE_VERSION: Int = 1

        /**
         * Reads the payload as UTF-8 text before parsing, so it accepts the bytes that encode
         * produces.
         */
        fun decode(payload: ByteArray): ChatThreadResourceV1 =
            codec.decodeFromString(serializer(), payload.decodeToString())
    }

    fun encode(): ByteArray =
        codec.encodeToString(serializer(), this).encodeToByteArray()
}
