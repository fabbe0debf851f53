package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

/** v2 turn resource; carries the v1 fields plus the v2 additions. */
@Serializable
data class ChatTurnResourceV2(
    val turnId: String,
    val threadId: String,
    val status: String,
    val scopeKind: String,
    val scope: List<TurnScopeBrainV1>,
    val documentFilter: List<String> = emptyList(),
    val manifest: List<SourceManifestEntryV2> = emptyList(),
    val manifestHash: String? = null,
    val answerCategory: String? = null,
    /** Opaque handle to the offered choice set. */
    val choiceSetHandle: String? = null,
    /** The offered clarification options. */
    val choiceSet: List<ClarificationChoiceV2> = emptyList(),
    /** Per-turn answer-check result, or null if none is stored. */
    val answerCheck: String? = null,
    val createdAtEpochMillis: Long,
    val completedAtEpochMillis: Long? = null,
) {
    /**
     * Produces the UTF-8 bytes of the codec's text form, which decode reads back.
     */
    fun encode(): ByteArray = codec.encodeToString(serializer(), this).encodeToByteArray()

    companion object {
        const val RESOURCE_VERSION = 2

        // Bytes are read as UTF-8 before parsing.
        fun decode(payload: ByteArray): ChatTurnResourceV2 =
            codec.decodeFromString(serializer(), payload.decodeToString())

        // v1 carries only brain scopes, so scopeKind is fixed to "BRAIN". Fields that v1 lacks
        // take their defaults: empty filter, manifest and choice set, and null hash, category,
        // handle and check.
        fun fromV1(v1: ChatTurnResourceV1): ChatTurnResourceV2 = ChatTurnResourceV2(
            turnId = v1.turnId,
            threadId = v1.threadId,
            status = v1.status,
            scopeKind = "BRAIN",
            scope = v1.scope,
            createdAtEpochMillis = v1.createdAtEpochMillis,
            completedAtEpochMillis = v1.completedAtEpochMillis,
        )
    }
}
