/*
 * Defines version 2 of a serializable chat thread record, converts it to and from bytes through a
 * shared string codec, and upgrades version 1 records by copying their fields and setting a fixed
 * scope kind.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatThreadResourceV2(
    val threadId: String,
    val title: String,
    val scopeKind: String,
    val scopeBrainIds: List<String>,
    val documentFilter: List<String> = emptyList(),
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
) {
    /**
     * Serializes to a string with the shared codec, then turns that string into UTF-8 bytes.
     */
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        const val RESOURCE_VERSION = 2

        // Reverses encode by reading the bytes as UTF-8 text before the codec parses them.
        fun decode(payload: ByteArray): ChatThreadResourceV2 =
            codec.decodeFromString(serializer(), payload.decodeToString())

        /** Upcaster: BRAIN-scope adapter for v1 payloads. */
        fun fromV1(v1: ChatThreadResourceV1): ChatThreadResourceV2 = ChatThreadResourceV2(
            threadId = v1.threadId,
            title = v1.title,
            scopeKind = "BRAIN",
            scopeBrainIds = v1.scopeBrainIds,
            createdAtEpochMillis = v1.createdAtEpochMillis,
            updatedAtEpochMillis = v1.updatedAtEpochMillis,
        )
    }
}
