package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * Omitted citations or presentation decode to their defaults. With the shared codec's default
 * settings, encode() also leaves them out when they are empty or null.
 */
@Serializable
/**
 * Desktop-side chat-message resource envelope v2. [presentation] is carried as an
 * opaque string and never inspected here.
 */
data class ChatMessageResourceV2(
    val messageId: String,
    val threadId: String,
    val turnId: String,
    val role: String,
    val content: String,
    val createdAtEpochMillis: Long,
    val citations: List<MessageCitationV2> = emptyList(),
    val presentation: String? = null,
) {
    /** Encodes this message to JSON string bytes for resource transport. */
    fun encode(): ByteArray = codec
        .encodeToString(ChatMessageResourceV2.serializer(), this)
        .encodeToByteArray()

    companion object {
        // Listed in SUPPORTED_CHAT_RESOURCE_VERSIONS alongside 1. fromV1 lifts version-1 messages
        // to this shape with presentation null.
        const val RESOURCE_VERSION: Int = 2

        /** Decodes a [ChatMessageResourceV2] from JSON bytes (ignores unknown keys). */
        fun decode(payload: ByteArray): ChatMessageResourceV2 =
            codec.decodeFromString(
                ChatMessageResourceV2.serializer(),
                payload.decodeToString(),
            )

        /** Upcast a V1 message to V2 (presentation = null). */
        fun fromV1(v1: ChatMessageResourceV1): ChatMessageResourceV2 =
            ChatMessageResourceV2(
                messageId = v1.messageId,
                threadId = v1.threadId,
                turnId = v1.turnId,
                role = v1.role,
                content = v1.content,
                createdAtEpochMillis = v1.createdAtEpochMillis,
                citations = v1.citations.map(MessageCitationV2::fromV1),
                presentation = null,
            )
    }
}
