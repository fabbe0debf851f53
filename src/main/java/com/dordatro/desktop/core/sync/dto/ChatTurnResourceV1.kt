package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/**
 * Wire format for the synced subset of a chat turn: metadata only, the questions and answers themselves are not part of this format.
 */
@Serializable
data class ChatTurnResourceV1(
    /** Identifier of the turn. */
    val turnId: String,
    /** Identifier of the thread the turn belongs to. */
    val threadId: String,
    /** Wire value of the turn's status. */
    val status: String,
    /** Per-turn brain selection. */
    val scope: List<TurnScopeBrainV1>,
    /** The turn's creation instant. */
    val createdAtEpochMillis: Long,
    /** Completion instant, if known. */
    val completedAtEpochMillis: Long? = null,
) {
    /**
     * Encodes with the shared codec, then as UTF-8 bytes, so decode reads these bytes back.
     */
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        /** Schema version of the turn resource. */
        const val RESOURCE_VERSION = 1

        // Reverses encode: the bytes are read as UTF-8, and malformed sequences become replacement
        // characters rather than failing here, so only the codec can reject them.
        fun decode(payload: ByteArray): ChatTurnResourceV1 = codec.decodeFromString(serializer(), payload.decodeToString())
    }
}
