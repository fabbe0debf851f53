/*
 * Renders the Brain dialog that the UI state selects and reports every user choice back as a
 * BrainAction rather than changing state itself. BrainOverlays switches on state.dialog, and
 * Create and Rename share one name-entry dialog that keeps the typed text locally and passes it up
 * only on confirm. Where state.operationError appears depends on the open dialog: inline inside a
 * name dialog, otherwise in a separate OK dialog. errorMessage turns each error case into the text
 * the user sees.
 */
package com.dordatro.desktop.features.brains

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.dordatro.desktop.core.domain.brain.InvalidNameReason
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine

/**
 * Create / Rename / delete-confirmation dialogs for the Brain list, plus a standalone dialog for
 * operation errors raised outside the name dialogs. Visual treatment comes from the shared
 * `AppDialog` design-system primitive. Deletion is irreversible, so its confirmation is a
 * destructive dialog, visually distinct from constructive name entry.
 */
@Composable
fun BrainOverlays(state: BrainUiState, onAction: (BrainAction) -> Unit) {
    // Binding the subject to dialog smart-casts each branch, so the Rename branch can read id and
    // currentName. A null dialog renders nothing here, but an error dialog may still follow.
    when (val dialog = state.dialog) {
        null -> {}
        BrainDialogState.Create -> BrainNameDialog(
            title = "New Brain",
            initialName = "",
            confirmLabel = "Create",
            error = state.operationError,
            inProgress = state.operationInProgress,
            onConfirm = { onAction(BrainAction.CreateConfirmed(it)) },
            onDismiss = { onAction(BrainAction.DialogDismissed) },
        )
        is BrainDialogState.Rename -> BrainNameDialog(
            title = "Rename Brain",
            initialName = dialog.currentName,
            confirmLabel = "Rename",
            error = state.operationError,
            inProgress = state.operationInProgress,
            onConfirm = { onAction(BrainAction.RenameConfirmed(dialog.id, it)) },
            onDismiss = { onAction(BrainAction.DialogDismissed) },
        )
        is BrainDialogState.ConfirmDelete -> DeleteConfirmDialog(
            dialog = dialog,
            inProgress = state.operationInProgress,
            onAction = onAction,
        )
    }
    // The name dialogs show their errors inline; any other operation error gets its own dialog.
    val error = state.operationError
    // An error raised while ConfirmDelete is open shows both the delete dialog and this OK dialog
    // at once. An error with no dialog open shows only this one. ErrorDismissed clears the error,
    // not the dialog.
    if (error != null && state.dialog !is BrainDialogState.Create && state.dialog !is BrainDialogState.Rename) {
        AppDialog(
            title = null,
            onDismiss = { onAction(BrainAction.ErrorDismissed) },
            confirm = DialogAction("OK", onClick = { onAction(BrainAction.ErrorDismissed) }),
            body = { AppText(errorMessage(error)) },
        )
    }
}

@Composable
private fun BrainNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    error: BrainUiError?,
    inProgress: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so initialName is read only on first composition. If the dialog stays
    // composed while initialName changes, the field keeps its earlier text.
    var name by remember { mutableStateOf(initialName) }
    AppDialog(
        title = title,
        onDismiss = onDismiss,
        confirm = DialogAction(
            label = confirmLabel,
            onClick = { onConfirm(name) },
            enabled = !inProgress,
        ),
        dismiss = DialogAction(label = "Cancel", onClick = onDismiss),
        body = {
            AppTextField(
                value = name,
                onValueChange = { name = it },
                label = "Name",
                error = (error as? BrainUiError.InvalidName)?.let { errorMessage(it) },
                singleLine = true,
            )
            if (error != null && error !is BrainUiError.InvalidName) {
                // An InvalidName error is attached to the text field above. Any other error lands
                // on this status line, so each error shows in exactly one place.
                StatusLine(StatusKind.Error, errorMessage(error))
            }
        },
    )
}

/**
 * While inProgress, outside dismissal is ignored and both buttons are disabled. The dialog can
 * only close once the state changes.
 */
@Composable
private fun DeleteConfirmDialog(
    dialog: BrainDialogState.ConfirmDelete,
    inProgress: Boolean,
    onAction: (BrainAction) -> Unit,
) {
    // Deletion is irreversible, so the confirmation is shown as a destructive dialog.
    AppDialog(
        title = "Delete Brain",
        onDismiss = { if (!inProgress) onAction(BrainAction.DialogDismissed) },
        confirm = DialogAction(
            label = "Delete",
            onClick = { onAction(BrainAction.DeleteConfirmed(dialog.id)) },
            enabled = !inProgress,
        ),
        dismiss = DialogAction(
            label = "Cancel",
            onClick = { onAction(BrainAction.DialogDismissed) },
            enabled = !inProgress,
        ),
        destructive = true,
        body = {
            if (inProgress) {
                // Shows progress while the Brain and its documents are being deleted.
                StatusLine(StatusKind.Progress, Strings.deletingBrain(dialog.name, dialog.documents))
            } else {
                // The not-in-progress branch asks the user to confirm deletion and shows only the
                // Brain's name.
                AppText(Strings.deleteConfirmation(dialog.name))
            }
        },
    )
}

/**
 * This when is used as an expression and has no else branch, so it must cover every case. A new
 * BrainUiError or InvalidNameReason will not compile until it is given a message here.
 */
private fun errorMessage(error: BrainUiError): String = when (error) {
    is BrainUiError.InvalidName -> when (error.reason) {
        InvalidNameReason.BLANK -> "Enter a name for this Brain."
        InvalidNameReason.TOO_LONG -> "Brain names can be at most 120 characters."
    }
    BrainUiError.PinLimitReached -> "You can pin up to 5 Brains. Unpin one to pin another."
    BrainUiError.TeamOwnerOnly -> "Only the Team owner can delete a Team Brain."
    BrainUiError.OperationFailed -> "Something went wrong. Your existing data is safe. Please try again."
}
