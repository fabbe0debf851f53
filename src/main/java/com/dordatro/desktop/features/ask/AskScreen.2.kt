package com.dordatro.desktop.features.ask

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.PassageQuote

private fun passageQuotes(message: AskMessageItem): List<Pair<Int, PassageQuote>> {
    if (message.passages.isEmpty()) return emptyList()
    // If two passages share an ordinal, the later one wins.
    val byOrdinal = message.passages.associateBy { it.ordinal }
    // Citations without a matching passage are skipped.
    return message.citations.mapNotNull { citation ->
        val passage = byOrdinal[citation.ordinal] ?: return@mapNotNull null
        // Quotes keep citation order, not passage order.
        citation.ordinal to PassageQuote(
            citationLabel = citation.sourceLabel,
            documentLabel = citation.source.documentDisplayName,
            rangeText = sourceRangeText(citation.source.range),
            openLabel = Strings.askPassageOpen(citation.sourceLabel),
            brainLabel = citation.brainDisplayNameSnapshot,
            excerpt = passage.excerpt,
            unavailableMessage = when {
                // An available excerpt takes priority, so no unavailable message is shown even
                // when supportChanged is set.
                passage.excerpt != null -> null
                passage.supportChanged -> "Support passage changed or is unavailable"
                else -> "Source no longer available"
            },
        )
    }
}

private fun documentMenu(
    state: AskUiState,
    onAction: (AskAction) -> Unit,
): List<MenuItem> {
    // With no documents the menu is empty, without even the "All sources" entry.
    if (state.availableDocuments.isEmpty()) return emptyList()
    // No selected document means the whole selected Brains are in scope, so the "All sources"
    // entry is then marked selected.
    val anySelected = state.availableDocuments.any { it.selected }
    val allSources = MenuItem(
        label = "All sources in the selected Brains",
        onClick = { onAction(AskAction.DocumentSelectionCleared) },
        selected = !anySelected,
        dividerAfter = true,
    )
    return listOf(allSources) + state.availableDocuments.map { document ->
        MenuItem(
            label = scopeDocumentLabel(document),
            onClick = { onAction(AskAction.DocumentToggled(document.id)) },
            enabled = document.ready,
            selected = document.selected,
        )
    }
}
