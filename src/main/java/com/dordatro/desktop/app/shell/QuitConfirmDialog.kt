/*
 * Shows a quit confirmation whose only state is the checkbox, which is handed to onQuit when Quit
 * is pressed.
 */
package com.dordatro.desktop.app.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.CheckboxRow
import com.dordatro.desktop.ui.components.DialogAction

/**
 * Asks before the app quits. [onQuit] receives whether "Don't ask again" was checked; [onCancel]
 * keeps the app running.
 */
@Composable
internal fun QuitConfirmDialog(onQuit: (dontAskAgain: Boolean) -> Unit, onCancel: () -> Unit) {
    // Remembered per dialog instance and starting unchecked, so the choice survives recomposition
    // but starts over each time the dialog enters composition again.
    var dontAskAgain by remember { mutableStateOf(false) }
    AppDialog(
        title = "Quit Dordatro?",
        onDismiss = onCancel,
        confirm = DialogAction("Quit", { onQuit(dontAskAgain) }),
        dismiss = DialogAction("Cancel", onCancel),
    ) {
        // Toggling only updates this local state; nothing leaves the dialog until Quit reads it.
        CheckboxRow("Don't ask again", dontAskAgain, { dontAskAgain = it })
    }
}
