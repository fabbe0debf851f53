/*
 * Draws the save-as-document dialog from a read-only AskDialogState.SaveDocument and reports every
 * user choice back as an AskAction through onAction, so all state changes happen elsewhere. The
 * panel has two mutually exclusive modes: a non-null savedFile shows the confirmation, and
 * otherwise the title-and-options form is drawn. Each callback is remembered against onAction, so
 * the same lambda instance is reused across recompositions until onAction changes. saveFailureText
 * turns a SaveFailure into the warning line shown under the form.
 */
package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

import com.dordatro.desktop.core.export.SaveFailure
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.CheckboxRow
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * The "Save as Document" dialog.
 *
 * On success the dialog becomes a confirmation rather than closing, offering
 * to open the saved file or show it in its folder. If showing the file fails,
 * a warning line says so.
 */
@Composable
@Suppress("CyclomaticComplexMethod") // one dialog, a few mutually exclusive states
fun SaveDocumentDialog(panel: AskDialogState.SaveDocument, onAction: (AskAction) -> Unit) {
    // One dismiss callback serves the close gesture, the Done button and the Cancel button, so
    // every way out sends the same DialogDismissed action.
    val dismiss = remember(onAction) { { onAction(AskAction.DialogDismissed) } }

    // Once a file is saved, the dialog stays open as a confirmation rather than closing; the form
    // below is reachable only while savedFile is null.
    if (panel.savedFile != null) {
        AppDialog(
            title = "Saved",
            onDismiss = dismiss,
            confirm = DialogAction("Done", dismiss),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
                LiveText("Your document is saved as a Word file.", tone = ContentTone.Secondary)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    PageButton(
                        label = "Open",
                        onClick = remember(onAction) {
                            { onAction(AskAction.SavedDocumentOpenClicked) }
                        },
                    )
                    PageButton(
                        label = Strings.askSaveDocumentReveal(),
                        onClick = remember(onAction) {
                            { onAction(AskAction.SavedDocumentRevealClicked) }
                        },
                    )
                }
                // The reveal-failure warning exists only in this confirmation mode; the form never
                // reads showFailed.
                if (panel.showFailed) {
                    LiveText(
                        text = "That file couldn't be shown. It may have been moved.",
                        role = TextRole.Caption,
                        tone = ContentTone.Warn,
                    )
                }
            }
        }
        // Without this return, both AppDialogs would be composed in the same pass when savedFile
        // is set.
        return
    }

    // The same save callback backs the confirm button and the field's submit, so both paths send
    // one SaveDocumentConfirmed action.
    val save = remember(onAction) { { onAction(AskAction.SaveDocumentConfirmed) } }
    // While saving is true, the confirm label reads "Saving…". Whether it can be pressed depends
    // only on canSave, which the state computes.
    AppDialog(
        title = "Save as Document",
        onDismiss = dismiss,
        confirm = DialogAction(
            label = if (panel.saving) "Saving\u2026" else "Save",
            onClick = save,
            enabled = panel.canSave,
        ),
        dismiss = DialogAction("Cancel", dismiss),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
            if (panel.askedForPdf) {
                LiveText("PDF is coming. This saves a Word document.", tone = ContentTone.Secondary)
            }
            // Submitting from the field checks canSave again, because that path does not go
            // through the button's enabled flag. The field and the checkbox are disabled while
            // saving, so the inputs cannot change during a write.
            AppTextField(
                value = panel.title,
                onValueChange =
                    remember(onAction) {
                        { onAction(AskAction.SaveDocumentTitleChanged(it)) }
                    },
                label = "Title",
                enabled = !panel.saving,
                onSubmit = { if (panel.canSave) save() },
                autoFocus = true,
            )
            CheckboxRow(
                label = "Include sources",
                checked = panel.includeSources,
                onCheckedChange =
                    remember(onAction) {
                        { on -> onAction(AskAction.SaveDocumentSourcesToggled(on)) }
                    },
                enabled = !panel.saving,
            )
            AppText("The file is made on this computer.", role = TextRole.Caption, tone = ContentTone.Secondary)
            // When failure is null, nothing is shown. Otherwise the matching message from
            // saveFailureText appears as a warning caption.
            panel.failure?.let {
                LiveText(text = saveFailureText(it), role = TextRole.Caption, tone = ContentTone.Warn, assertive = true)
            }
        }
    }
}

/** The line shown for each reason the file couldn't be written. */
fun saveFailureText(failure: SaveFailure): String = when (failure) {
    // This when expression covers every SaveFailure case and has no else branch, so any new case
    // must get its own line here before the code compiles.
    SaveFailure.CANNOT_WRITE_THERE -> "Dordatro can't save to that folder. Choose another folder."
    SaveFailure.CANNOT_REPLACE -> "Dordatro couldn't replace that file. If it is open in Word, close it and try again."
    SaveFailure.DISK_FULL -> "The disk is full. Free some space and try again."
    SaveFailure.OTHER -> "The file couldn't be saved. Try another folder."
}
