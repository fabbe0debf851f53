/*
 * Builds the Ask source panel for an assistant answer: whether there is anything to show, the
 * cited-versus-scoped summary line, and the drawer body. The drawer lists one card per citation,
 * then rows for documents in the turn's recorded scope that no citation quotes. It reads the
 * popover, run activity, turn scopes, available documents and datings from AskUiState, and reports
 * clicks only as AskAction values through onAction.
 */
package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.ui.DateLabels
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DrawerRule
import com.dordatro.desktop.ui.components.DrawerSourceCard
import com.dordatro.desktop.ui.components.SourceStateRow
import com.dordatro.desktop.ui.components.TextRole

/** {@code true} when the assistant turn has something to show in the source panel. */
fun hasSources(state: AskUiState, message: AskMessageItem): Boolean =
    message.role == ChatRole.ASSISTANT &&
        (message.citations.isNotEmpty() || state.turnScopes[message.turnId].orEmpty().isNotEmpty())

/** The cited-vs-scoped line; {@code null} when the turn has no scope record or no citations. */
fun sourcesUsedLabel(state: AskUiState, message: AskMessageItem): String? {
    // A turn without a scope record yields null even when it has citations.
    val scope = state.turnScopes[message.turnId] ?: return null
    if (message.citations.isEmpty()) return null
    // scopedFiles is the size of the turn's recorded scope list, not a count of citations.
    return Strings.askSourcesUsed(citedFiles = citedFiles(message), scopedFiles = scope.size)
}

@Composable
fun ColumnScope.SourcesDrawerBody(
    state: AskUiState,
    message: AskMessageItem,
    onAction: (AskAction) -> Unit,
) {
    // A popover open on a different message leaves every card here unselected.
    val openCitation = state.citationPopover
        ?.takeIf { it.messageId == message.id }
    // Cited document ids, used below to keep quoted documents out of the unquoted rows.
    val citedIds = message.citations.mapTo(mutableSetOf()) { it.source.documentId }
    // Activity from another turn is ignored, so readIds is empty and no row can show "read".
    val activity = state.activity
        ?.takeIf { it.turnId == message.turnId }
    val readIds = activity?.files.orEmpty()
        .filter { it.progress == FileProgress.READ }
        .mapTo(mutableSetOf()) { it.documentId }
    // The brain name joins the locator only when citations come from at least two distinct brains;
    // two citations from one brain show just the range.
    val spansBrains = message.citations.map { it.brainId }.distinct().size > 1

    // The unquoted rows below are still drawn after this caption.
    if (message.citations.isEmpty()) {
        AppText(
            text = "No quotes were linked to this answer.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
    }
    message.citations.forEach { citation ->
        val open = openCitation?.takeIf { it.ordinal == citation.ordinal }
        val preview = open?.preview
        val range = sourceRangeText(citation.source.range)
        DrawerSourceCard(
            number = citation.sourceLabel,
            documentName = citation.source.documentDisplayName,
            locator = if (spansBrains) {
                Strings.askSourceInBrain(citation.brainDisplayNameSnapshot, range)
            } else {
                range
            },
            excerpt = preview?.excerpt,
            unavailableText = preview?.takeIf { it.excerpt == null }?.let {
                // Only an open card whose preview has no excerpt gets this text; supportChanged
                // picks which message is shown.
                if (it.supportChanged) "Support passage changed or is unavailable"
                else "Source no longer available"
            },
            dateLabel = dateLabel(state, citation),
            selected = open != null,
            openLabel = Strings.ASK_OPEN_DOCUMENT.takeIf { open != null },
            onOpen = {
                onAction(AskAction.RevealDocumentClicked(message.id, citation.ordinal))
            },
            onClick = {
                onAction(AskAction.CitationClicked(message.id, citation.ordinal))
            },
        )
    }
    // Scope ids with no match in availableDocuments are dropped; rows keep the scope list's order.
    val unquoted = state.turnScopes[message.turnId].orEmpty()
        .filterNot { it in citedIds }
        .mapNotNull { id -> state.availableDocuments.firstOrNull { it.id == id } }
    if (unquoted.isNotEmpty()) {
        // The rule is drawn only when citation cards come before the rows.
        if (message.citations.isNotEmpty()) DrawerRule()
        unquoted.forEach { doc ->
            SourceStateRow(
                name = doc.name,
                state = when {
                    // Branch order matters: a failed document always reads "couldn't be read";
                    // once any citation exists, every other row reads "not used", so "read"
                    // appears only for answers without citations.
                    doc.failed -> "couldn't be read"
                    message.citations.isNotEmpty() -> "not used"
                    doc.id in readIds -> "read"
                    else -> "in scope"
                },
                unreadable = doc.failed,
            )
        }
    }
}

/**
 * Looked up by document version id; null when no dating is recorded for that version.
 */
private fun dateLabel(
    state: AskUiState,
    citation: MessageCitation,
): String? = state.sourceDatings[citation.source.documentVersionId]
    ?.let { DateLabels.source(it) }
