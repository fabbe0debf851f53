/*
 * Renders the document at a given list index as one PageFileRow. It builds the size, time, note
 * and status texts from that document. A failed document shows a failure message built from its
 * error code and type instead of its own note. The row's menu lambda is wrapped in remember, keyed
 * on the document, callbacks, remove permission and state. It is rebuilt only when one of those
 * keys changes.
 */
package com.dordatro.desktop.features.documents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.PageFileRow
import java.time.Instant

class FileBrowserItemContent(
    private val items: List<DocumentListItem>,
    private val onAction: (DocumentsAction) -> Unit,
    private val canRemoveDocuments: Boolean,
    private val onAskDocument: (DocumentId) -> Unit,
    private val copy: (String) -> Unit,
    private val state: DocumentsUiState,
    private val now: Instant,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val document = items[index]
        val failed = document.status is DocumentItemStatus.Failed
        val status = document.status
        // A missing file size or update time is passed as an empty string, and relative times are
        // measured against the fixed now.
        PageFileRow(name = document.displayName, kind = document.typeLabel, size = document.fileSizeBytes?.let { Strings.fileSize(it) } ?: "", whenText = document.updatedAt?.let { Strings.compactWhen(it, now) } ?: "", failed = failed, note = if (status is DocumentItemStatus.Failed) failureMessage(status.errorCode, document.typeLabel) else document.note?.let { noteLabel(it) }, status = fileStatusChip(document.status), menu = remember(document, onAction, canRemoveDocuments, onAskDocument, copy, state) { { documentMenu(document, onAction, canRemoveDocuments, onAskDocument, copy, state.canSetDates, state.autoSyncAllowed) } })
    }
}
