package com.dordatro.desktop.features.brains

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.features.documents.DocumentListItem
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsSection
import com.dordatro.desktop.features.documents.DocumentsUiState
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.IndexingLine
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.design.DordatroSpacing
import java.time.Instant

// Content blocks of the Brain detail page: the page body, the protected names section,
// the empty-Brain pieces and the unavailable-Brain notice.

/**
 * The Brain page body: the key-change note, then either a loading state, the empty
 * Brain, or the selected tab (0 is Chats, anything else is Documents).
 */
@Composable
private fun ColumnScope.BrainDetailPageContent(
    brain: BrainListItem,
    canAdd: Boolean,
    documentsState: DocumentsUiState,
    empty: Boolean,
    reading: List<DocumentListItem>,
    documents: List<DocumentListItem>,
    onDocumentsAction: (DocumentsAction) -> Unit,
    chats: List<ChatListItem>,
    pinnedChats: Set<String>,
    onOpenChat: (String) -> Unit,
    onTogglePin: (String, Boolean) -> Unit,
    pinLimitReached: Boolean,
    onPinNoticeSeen: () -> Unit,
    now: Instant,
    onAskDocument: (DocumentListItem) -> Unit,
    tab: Int,
) {
    // Files added while the key changes stay on this device until the new key is ready.
    if (brain.keyChanging && canAdd) {
        Box(modifier = Modifier.padding(top = DordatroSpacing.lg), contentAlignment = Alignment.TopStart) {
            StatusLine(
                StatusKind.Warn,
                "Saved on this device. It will reach the Team when this Brain's new key is ready.",
            )
        }
    }
    // Checked before the empty case so that nothing claims the Brain is empty or shows a tab while
    // its documents are still Unknown.
    if (documentsState.content == ContentState.Unknown) {
        LoadingState("Opening this Brain's documents\u2026")
    } else if (empty) {
        // The document count is passed as the reading total, so progress is measured against every
        // document in this Brain.
        EmptyBrain(canAdd, reading, documents.size, onDocumentsAction)
    } else if (tab == 0) {
        ChatsTab(
            chats,
            pinnedChats,
            onOpenChat,
            onTogglePin,
            brain.id,
            pinLimitReached,
            onPinNoticeSeen,
            now,
        )
    } else {
        // Modifier.weight needs ColumnScope, which is why this body is a ColumnScope extension;
        // the section takes the height left under the note.
        DocumentsSection(
            documentsState,
            onDocumentsAction,
            canAdd,
            canAdd,
            onAskDocument,
            Modifier.weight(1f),
            now,
        )
    }
}

@Composable
private fun ProtectedNamesBody(
    protectedNamesState: ProtectedNamesUiState,
    onProtectedNamesAction: (ProtectedNamesAction) -> Unit,
) {
    ProtectedNamesSection(protectedNamesState, onProtectedNamesAction)
}

// The empty Brain's action: the primary Add files button.
@Composable
private fun EmptyBrainAction(onDocumentsAction: (DocumentsAction) -> Unit) {
    AddFilesButton(onDocumentsAction, true)
}

// Progress line while the first files are read; the position counts the files already done.
@Composable
private fun EmptyBrainReadingLine(
    total: Int,
    reading: List<DocumentListItem>,
    first: DocumentListItem,
) {
    // With 5 files in total and 2 still being read, the line shows file 4 of 5, the first one
    // still reading.
    IndexingLine(Strings.brainReading(total - reading.size + 1, total, first.displayName))
}

@Composable
private fun ColumnScope.BrainUnavailableScaffold(
    brainsContent: ContentState,
) {
    // While the Brain list is Unknown, a loading state shows instead of the "not here" notice, so
    // a Brain that has not loaded yet is not reported as missing.
    if (brainsContent == ContentState.Unknown) {
        LoadingState("Opening this Brain\u2026")
    } else {
        EmptyState(
            "This Brain is not here",
            "It is not in the workspace you are in: it may have been deleted, or it may belong to another workspace. Brains in the sidebar lists the ones that are here.",
            icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
            centered = true,
        )
    }
}
