/*
 * Assembles a message's outbound sync resource by reading its message, citation, anchor and
 * presentation rows from the workspace database and nesting them. Anchors are read in one query
 * and grouped by citation ordinal, then attached to the citation with the same ordinal. A citation
 * with no anchors gets an empty list, and the presentation is the stored string or null when no
 * row exists.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV2
import com.dordatro.desktop.core.sync.dto.CitationAnchorV2
import com.dordatro.desktop.core.sync.dto.MessageCitationV2
import com.dordatro.desktop.database.workspace.WorkspaceDatabase

/**
 * Builds the `chat.message` sync resource from the local message,
 * citation, anchor and presentation rows.
 */
internal object ChatMessageResources {

    fun of(database: WorkspaceDatabase, messageId: String): ChatMessageResourceV2 {
        val chat = database.chatQueries
        // SQLDelight's executeAsOne throws when no message row exists for this id, so callers must
        // pass an id already stored locally.
        val message = chat.selectMessageById(messageId).executeAsOne()
        // Grouping lets each citation find its anchors with one map lookup; anchors with ordinals
        // 0, 0 and 2 give citation 0 two anchors and citation 1 none.
        val anchors = database.chatScopeQueries.selectAnchorsForMessage(messageId)
            .executeAsList()
            .groupBy { it.ordinal }

        // The ordinal and the anchor offsets, occurrence and version are narrowed from Long with
        // toInt, which truncates values outside the Int range.
        return ChatMessageResourceV2(
            messageId = messageId,
            threadId = message.thread_id,
            turnId = message.turn_id,
            role = message.role,
            content = message.content,
            createdAtEpochMillis = message.created_at.toEpochMilli(),
            citations = chat.selectCitationsForMessage(messageId).executeAsList().map { c ->
                MessageCitationV2(
                    ordinal = c.ordinal.toInt(),
                    sourceLabel = c.source_label,
                    brainId = c.brain_id,
                    brainDisplayNameSnapshot = c.brain_display_name_snapshot,
                    documentId = c.document_id,
                    documentVersionId = c.document_version_id,
                    documentDisplayNameSnapshot = c.display_name_snapshot,
                    sourceRangeType = c.source_range_type,
                    sourceRangeData = c.source_range_data,
                    anchors = anchors[c.ordinal].orEmpty().map { a ->
                        CitationAnchorV2(
                            occurrence = a.occurrence.toInt(),
                            claimId = a.claim_id,
                            sourceRevisionId = a.source_revision_id,
                            unitId = a.unit_id,
                            charStart = a.char_start.toInt(),
                            charEnd = a.char_end.toInt(),
                            handleVersion = a.handle_version.toInt(),
                            integrityHash = a.integrity_hash,
                        )
                    },
                )
            },
            presentation = chat.selectPresentationForMessage(messageId).executeAsOneOrNull()?.document,
        )
    }
}
