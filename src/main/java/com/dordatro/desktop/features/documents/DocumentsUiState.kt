/*
 * Immutable snapshot of the documents screen's state, replaced as a whole on each change. The two
 * counts below are recomputed from the documents list on every read rather than stored.
 */
package com.dordatro.desktop.features.documents

import com.dordatro.desktop.ui.components.ContentState

/**
 * Defaults give the initial screen: no documents, unknown content, no dialog, notice or form, zero
 * imports started, and date setting and auto-sync both off.
 */
data class DocumentsUiState(
    val documents: List<DocumentListItem> = emptyList(),
    val content: ContentState = ContentState.Unknown,
    val dialog: DocumentsDialogState? = null,
    val notice: ImportNotice? = null,
    val operationError: Boolean = false,
    val webForm: WebPageForm? = null,
    val importsStarted: Int = 0,
    val canSetDates: Boolean = false,
    val autoSyncAllowed: Boolean = false,
) {
    /** Documents whose status is [DocumentItemStatus.Failed]. */
    val unreadableCount: Int get() = documents.count { it.status is DocumentItemStatus.Failed }

    /** Documents whose status is still busy. */
    val stillIndexingCount: Int get() = documents.count { isBusy(it.status) }
}
