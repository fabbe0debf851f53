package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV2
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Receiver-side install of the optional presentation document. The
 * document is stored as one opaque JSON string, so no shape validation
 * lives here — only receive policy:
 *
 *  - an absent field never erases a local document;
 *  - size-capped (8 KiB) before anything is stored;
 *  - version pulled from the document's own `schemaVersion`, 1 when
 *    it is missing or unreadable;
 *  - never merged or rewritten; it is stored as received;
 *  - differing content for the same message id is a warning, never a
 *    silent overwrite; content is not logged;
 *  - it is stored only when the locally stored citation source labels
 *    match the resource's, in ordinal order.
 */
internal object ChatMessagePresentationSync {

    private const val MAX_RECEIVED_BYTES = 8_192

    fun apply(database: WorkspaceDatabase, dto: ChatMessageResourceV2, logger: Logger) {
        val document = dto.presentation ?: return
        // The size is counted in UTF-8 bytes, not characters. A document over 8192 bytes is
        // dropped whole and silently, never cut short.
        if (document.encodeToByteArray().size > MAX_RECEIVED_BYTES) return

        val chat = database.chatQueries
        val existing = chat.selectPresentationForMessage(dto.messageId)
            .executeAsOneOrNull()
        // A stored row always wins. Equal content is a no-op, and differing content only logs the
        // message id.
        when {
            existing != null ->
                if (existing.document != document) logger.warn(
                    "sync_presentation_differs",
                    "messageId" to dto.messageId,
                )
            // Sources are checked only when nothing is stored yet. A mismatch drops the document
            // without a log line.
            !sameSources(database, dto) -> Unit
            else -> chat.insertPresentation(
                dto.messageId,
                versionOf(document),
                document,
            )
        }
    }

    private fun sameSources(
        database: WorkspaceDatabase,
        dto: ChatMessageResourceV2,
    ): Boolean {
        val local = database.chatQueries.selectCitationsForMessage(dto.messageId)
            .executeAsList()
            .map { it.source_label }
        // The comparison is order-sensitive, so the local query must list citations in ordinal
        // order. Two empty lists match.
        val received = dto.citations.sortedBy { it.ordinal }.map { it.sourceLabel }
        return local == received
    }

    private fun versionOf(document: String): Long =
        runCatching {
            // Invalid JSON or a non-object root throws and falls back to 1. A non-integer value
            // such as `"schemaVersion": 2.5` gives null, which also falls back to 1.
            Json.parseToJsonElement(document).jsonObject["schemaVersion"]?.jsonPrimitive?.intOrNull
        }.getOrNull()?.toLong() ?: 1L
}
