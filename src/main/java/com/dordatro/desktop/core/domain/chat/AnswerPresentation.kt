/*
 * Holds an answer's ordered presentation blocks and converts them to and from JSON with one shared
 * codec. A caller encodes the document, decodes it later and looks up a block by its table value.
 */
package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Presentation document for an answer; [decode] accepts only the current schema version. */
@Serializable
data class AnswerPresentation(
    val schemaVersion: Int = SCHEMA_VERSION,
    val blocks: List<PresentationBlock>,
) {
    fun encode(): String = codec.encodeToString(serializer(), this)

    /**
     * The first matching block wins, so any later block with the same table is never returned;
     * null when none match.
     */
    fun blockFor(table: Int): PresentationBlock? = blocks.firstOrNull { it.table == table }

    companion object {
        const val SCHEMA_VERSION = 1
        const val DEVICE_SUPPORT_VERSION = 1
        const val MAX_DOCUMENT_BYTES = 4 * 1024

        private val codec =
            Json { ignoreUnknownKeys = true }

        /**
         * Malformed input yields null instead of an exception, and unknown keys are skipped.
         */
        fun decode(json: String): AnswerPresentation? =
            runCatching { codec.decodeFromString(serializer(), json) }
                .getOrNull()
                ?.takeIf { it.schemaVersion == SCHEMA_VERSION }
    }
}
