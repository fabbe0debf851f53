package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.Arrive
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.LiveText

@Composable
private fun RowScope.TrySampleButton(
    onAction: (OnboardingAction) -> Unit,
) {
    AppButton(
        text = "Try a Sample",
        onClick = { onAction(OnboardingAction.TrySample) },
        style = ButtonStyle.Quiet,
    )
}

/**
 * The add-documents screen's content: the title, the drop zone or the selected list, any drop
 * problem, and the safety note.
 */
@Composable
private fun ColumnScope.addDocumentsContent(
    stagger: Int,
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    OnboardingColumn {
        Arrive("title") {
            BasicText(Strings.OnboardingAddDocumentsTitle)
        }
        // Arrival order scales with stagger: with stagger 2, body arrives at index 2, the drop
        // zone at 4 and the safe note at 6, while the title keeps the default index.
        Arrive("body", indexInStage = stagger) {
            BasicText(Strings.OnboardingAddDocumentsBody)
        }
        Arrive("drop", indexInStage = stagger * 2) {
            // The list replaces the drop zone only once state.files has entries; folders alone do
            // not switch it.
            if (state.files.isEmpty()) {
                DropArea(onAction)
            } else {
                FileList(state, onAction)
            }
        }
        // This warning and the folder warnings sit outside Arrive, so they show at once instead of
        // waiting their turn in the stagger.
        if (state.unsupportedDrop) {
            LiveText(
                "That file type isn't supported yet. PDF, Word, Excel, PowerPoint, notes, web pages and scanned pages all work.",
                tone = ContentTone.Warn,
            )
        }
        // Folder problems are explained quietly as warnings, not thrown as errors.
        when (state.folderProblem) {
            OnboardingFolderProblem.TooBig -> LiveText(
                "This folder is too large. Choose a smaller folder or pick files.",
                tone = ContentTone.Warn,
            )
            OnboardingFolderProblem.Empty -> LiveText(
                "No supported documents in this folder. Choose another folder or pick files.",
                tone = ContentTone.Warn,
            )
            // A null folderProblem means nothing to report, so no text is shown.
            null -> Unit
        }
        Arrive("safe", indexInStage = stagger * 3) {
            BasicText(Strings.OnboardingSafeNote)
        }
    }
}

/**
 * The drop zone for folders and files. Dropped items are handed to the view model; the button
 * opens a dialog to choose a folder.
 */
@Composable
private fun DropArea(onAction: (OnboardingAction) -> Unit) {
    var dragOver by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .dropTarget(
                onDrop = { files -> onAction(OnboardingAction.FilesDropped(files)) },
                onDragOverChange = { dragOver = it },
            )
            // A thicker border while something is dragged over the zone.
            .border(if (dragOver) 2.dp else 1.dp, Color.Gray, RoundedCornerShape(8.dp))
            .padding(horizontal = 18.dp, vertical = 20.dp)
            .semantics { contentDescription = "Drop a folder or files here, or choose a folder" },
        contentAlignment = Alignment.Center,
    ) {
        // A chosen folder goes through the same FilesDropped action as a drop, so the view model
        // handles both one way. listOfNotNull sends an empty list rather than a list holding null.
        val pickFolder = rememberPickFolder { folder ->
            onAction(OnboardingAction.FilesDropped(listOfNotNull(folder.canonicalPath)))
        }
        AppButton(
            text = Strings.OnboardingChooseFolder,
            onClick = pickFolder,
            style = ButtonStyle.Quiet,
        )
    }
}

/** The selected documents, each with a quiet remove. Dropping more files adds them. */
@Composable
private fun FileList(
    state: OnboardingUiState,
    onAction: (OnboardingAction) -> Unit,
) {
    // The list is a drop target too, so more items can be added after the first drop; it has no
    // drag highlight.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dropTarget(
                onDrop = { files -> onAction(OnboardingAction.FilesDropped(files)) },
                onDragOverChange = { },
            ),
    ) {
        // The folder rows lead the list; dropped files follow.
        for (folder in state.folders) {
            FolderRow(folder) {
                // The label names the item so each Remove button is told apart by assistive tools.
                AppButton(
                    text = "Remove",
                    onClick = { onAction(OnboardingAction.RemoveFolder(folder.path)) },
                    style = ButtonStyle.Quiet,
                    accessibleLabel = Strings.onboardingRemove(folder.displayName),
                )
            }
        }
        if (state.files.isNotEmpty()) {
            // The gap only separates folders from files when both are present.
            if (state.folders.isNotEmpty()) Spacer(Modifier.requiredHeight(6.dp))
            for (file in state.files) {
                FileRow(file) {
                    AppButton(
                        text = "Remove",
                        onClick = { onAction(OnboardingAction.RemoveFile(file.path)) },
                        style = ButtonStyle.Quiet,
                        accessibleLabel = Strings.onboardingRemove(file.displayName),
                    )
                }
            }
        }
    }
}
