/*
 * Stores one chat message as a serializable record that round-trips to bytes through the shared
 * codec's text form.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * Portable, per-message chat resource, serialised through the shared [codec]
 * as UTF-8 text.
 */
@Serializable
data class ChatMessageResourceV1(
    val messageId: String,
    val threadId: String,
    val turnId: String,
    val role: String,
    val content: String,
    val createdAtEpochMillis: Long,
    val citations: List<MessageCitationV1> = emptyList(),
) {
    /**
     * Serializes to text with the codec first, then turns that text into UTF-8 bytes.
     */
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        const val RESOURCE_VERSION = 1

        // Invalid UTF-8 sequences are replaced rather than rejected before the codec parses the
        // text.
        fun decode(payload: ByteArray): ChatMessageResourceV1 =
            codec.decodeFromString(serializer(), payload.decodeToString())
    }
}
