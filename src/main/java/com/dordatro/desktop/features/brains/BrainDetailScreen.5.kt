package com.dordatro.desktop.features.brains

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.autosync.AutoSyncAction
import com.dordatro.desktop.features.autosync.AutoSyncButton
import com.dordatro.desktop.features.autosync.AutoSyncUiState
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.ui.components.BrainTile
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.PageMeasure
import com.dordatro.desktop.ui.components.PageTab
import com.dordatro.desktop.ui.components.PageTabs
import com.dordatro.desktop.ui.design.BrainIcons
import com.dordatro.desktop.ui.design.DordatroGlyphs

// Pieces of the brain detail screen: the action buttons, the file-drop handling and the tab strip with its frame.

// Dropped files are only forwarded when the brain accepts new files.
private fun onFilesDropped(canAdd: Boolean, onDocumentsAction: (DocumentsAction) -> Unit, paths: List<String>) {
    if (canAdd) onDocumentsAction(DocumentsAction.FilesDropped(paths))
}

private fun onDragOverChanged(dragOver: MutableState<Boolean>, value: Boolean) {
    dragOver.value = value
}

@Composable
private fun brainIcon(brain: BrainListItem) {
    BrainTile(BrainIcons.forBrain(brain.id))
}

@Composable
private fun RowScope.brainActions(
    brain: BrainListItem,
    autoSyncState: AutoSyncUiState?,
    canAdd: Boolean,
    onAutoSyncAction: (AutoSyncAction) -> Unit,
    onOpenPlans: () -> Unit,
    empty: Boolean,
    onAskBrain: (BrainId) -> Unit,
    onDocumentsAction: (DocumentsAction) -> Unit,
    onNewChat: () -> Unit,
    protectedNamesOpen: MutableState<Boolean>,
) {
    // Auto-sync only appears when its state exists and the brain accepts new files.
    if (autoSyncState != null && canAdd) {
        AutoSyncButton(autoSyncState, onAutoSyncAction, onOpenPlans)
    }
    // An empty brain leads with asking and a primary add-files button. Once it has content, adding
    // files becomes secondary and New Chat is offered.
    if (empty) {
        // The click lambda is remembered per callback and brain, so recomposition reuses it and a
        // different brain gets a new one that asks with the right id.
        PageButton("Ask This Brain", onClick = remember(onAskBrain, brain) { { onAskBrain(brain.id) } }, compact = false)
        if (canAdd) AddFilesButton(onDocumentsAction, primary = true)
    } else {
        if (canAdd) AddFilesButton(onDocumentsAction, primary = false)
        PageButton(
            label = "New Chat",
            onClick = onNewChat,
            style = PageButtonStyle.Quiet,
            icon = DordatroGlyphs.plus,
        )
    }
    // The More button only opens the protected-names view by setting its flag.
    MoreButton(remember(protectedNamesOpen) { { protectedNamesOpen.value = true } })
}

@Composable
private fun brainTabs(
    chats: List<*>,
    documents: List<*>,
    tab: MutableState<Int>,
) {
    // The list order fixes the tab indices stored in `tab`: 0 is Chats and 1 is Files. Each badge
    // shows the list size, so an empty list shows 0.
    val tabs = listOf(
        PageTab("Chats", chats.size),
        PageTab("Files", documents.size),
    )
    PageTabs(tabs, tab.value, remember(tab) { { value: Int -> tab.value = value } })
}

@Composable
private fun brainTabsFrame(
    chats: List<*>,
    documents: List<*>,
    tab: MutableState<Int>,
) {
    PageMeasure {
        brainTabs(chats, documents, tab)
    }
}
