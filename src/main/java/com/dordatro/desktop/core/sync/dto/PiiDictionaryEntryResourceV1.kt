/*
 * Converts a dictionary entry to and from UTF-8 JSON bytes, and encode and decode share one Json
 * configuration.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** JSON payload for a `PiiDictionaryEntry` resource. */
@Serializable
data class PiiDictionaryEntryResourceV1(
    @SerialName("entryId") val entryId: String,
    @SerialName("brainId") val brainId: String,
    @SerialName("term") val term: String,
    @SerialName("category") val category: String,
    @SerialName("createdAtEpochMillis") val createdAtEpochMillis: Long,
) {
    fun encode(): ByteArray = JSON.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        const val RESOURCE_VERSION = 1
        // Extra keys in a payload are skipped on decode, but a missing required field still
        // throws.
        private val JSON = Json { ignoreUnknownKeys = true }

        // Malformed UTF-8 bytes become replacement characters instead of throwing.
        fun decode(payload: ByteArray): PiiDictionaryEntryResourceV1 =
            JSON.decodeFromString(serializer(), payload.decodeToString())
    }
}
