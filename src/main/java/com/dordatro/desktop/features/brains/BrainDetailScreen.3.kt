package com.dordatro.desktop.features.brains

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dordatro.desktop.core.product.SupportedImportCatalog
import com.dordatro.desktop.features.documents.DocumentListItem
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppMenu
import com.dordatro.desktop.ui.components.EmptyBrainNote
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.Platform

/**
 * Empty-state note for a Brain. When canAdd is false there is no add control and no format list,
 * only the explanatory text.
 */
@Composable
private fun EmptyBrain(
    canAdd: Boolean,
    reading: List<DocumentListItem>,
    total: Int,
    onDocumentsAction: (DocumentsAction) -> Unit,
) {
    val formats = Strings.brainFormats(SupportedImportCatalog.familyKeys)
    // The secondary action appears only when reading has at least one item. With an empty list it
    // is null and no second control is shown.
    EmptyBrainNote(
        title = "No documents yet",
        body = if (canAdd) "Add files or a web page to make them searchable in this Brain." else "Files appear here when a manager of this Brain adds them.",
        formats = if (canAdd) formats else null,
        primaryAction = if (canAdd) {
            // Passed as a composable lambda so the note decides where to render it.
            @Composable { emptyBrainAddFilesAction(onDocumentsAction) }
        } else {
            null
        },
        secondaryAction = reading.firstOrNull()?.let { first ->
            @Composable { emptyBrainFirstDocumentAction(total, reading, first) }
        },
    )
}

/** "Add Files" control with the Files / Folder / Web Page sub-menu. */
@Composable
private fun AddFilesButton(onDocumentsAction: (DocumentsAction) -> Unit, primary: Boolean) {
    // Menu visibility is local to this button and survives recomposition. Only the button opens it
    // and dismissal closes it.
    var open by remember { mutableStateOf(false) }
    // The menu shares this Box with the button so it is placed relative to it.
    Box {
        PageButton(
            label = "Add Files",
            onClick = { open = true },
            style = if (primary) PageButtonStyle.Primary else PageButtonStyle.Secondary,
            icon = DordatroGlyphs.upload,
        )
        AppMenu(
            expanded = open,
            onDismissRequest = { open = false },
            items = listOf(
                MenuItem(
                    label = "Files…",
                    shortcut = Platform.shortcutLabel("O"),
                    onClick = { onDocumentsAction(DocumentsAction.AddFilesClicked) },
                ),
                MenuItem(
                    label = "Folder…",
                    shortcut = Platform.shortcutLabel("O", alt = true),
                    onClick = { onDocumentsAction(DocumentsAction.AddFolderClicked) },
                ),
                MenuItem(
                    label = "Web Page…",
                    shortcut = Platform.shortcutLabel("O", shift = true),
                    onClick = { onDocumentsAction(DocumentsAction.AddWebPageClicked) },
                ),
            ),
        )
    }
}
