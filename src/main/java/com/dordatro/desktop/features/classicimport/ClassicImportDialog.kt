/*
 * Shows a dialog where a Classic export is pasted, previewed and imported, all rendered from one
 * ClassicImportUiState. The state is only read here: edits go out through onTextChanged, and
 * button clicks go out through onImport and onDismiss. ClassicImportDialog lays out the
 * instructions, the paste field and Preview. Preview lists the parsed counts and warnings, and
 * stopLine picks at most one blocking error message.
 */
package com.dordatro.desktop.features.classicimport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.core.ingestion.classic.ClassicParseOutcome
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Dialog for pasting an Dordatro Classic export and importing the Brains inside it.
 */
@Composable
fun ClassicImportDialog(
    state: ClassicImportUiState,
    onTextChanged: (String) -> Unit,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The Import button is enabled only when state.canImport is true. Both Cancel and dismissing
    // the dialog call onDismiss.
    AppDialog(
        title = "Import from Dordatro Classic",
        onDismiss = onDismiss,
        confirm = DialogAction(label = "Import", onClick = onImport, enabled = state.canImport),
        dismiss = DialogAction(label = "Cancel", onClick = onDismiss),
        wide = true,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
            AppText(
                "In Dordatro Classic, open a Brain’s menu and choose Export to Dordatro Next, " +
                    "then paste the result here.",
                role = TextRole.Body,
                tone = ContentTone.Secondary,
            )
            // The field is disabled while an import is running, so the text can't change
            // mid-import. heightIn caps it at pasteFieldMaxHeight, so a long paste doesn't stretch
            // the dialog past that height.
            AppTextField(
                value = state.text,
                onValueChange = onTextChanged,
                label = "Exported text",
                hint = "Paste here",
                enabled = !state.running,
                singleLine = false,
                modifier = Modifier.fillMaxWidth().heightIn(max = DordatroSizes.pasteFieldMaxHeight),
            )
            Preview(state)
        }
    }
}

/**
 * Summary of the parsed paste and any reason the import can't go ahead,
 * announced politely to assistive technology as it changes.
 */
@Composable
private fun Preview(state: ClassicImportUiState) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        // When there is no preview, this block is skipped and only the stop line, if any, appears.
        state.preview?.let { preview ->
            AppText(
                Strings.classicImportPreview(
                    brains = preview.brains.size,
                    files = preview.files,
                    found = preview.found,
                    missing = preview.files - preview.found,
                ),
                role = TextRole.Body,
            )
            // Each parsed brain gets one row with its name and its own file and found counts.
            preview.brains.forEach { brain ->
                Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
                    AppText(brain.name, role = TextRole.Caption)
                    AppText(
                        Strings.classicImportBrainRow(brain.files, brain.found),
                        role = TextRole.Caption,
                        tone = ContentTone.Secondary,
                    )
                }
            }
            // This warning appears only when the parse skipped at least one line.
            if (preview.ignoredLines > 0) {
                AppText(
                    Strings.classicImportIgnoredLines(preview.ignoredLines),
                    role = TextRole.Caption,
                    tone = ContentTone.Warn,
                )
            }
            // When ended is false, the paste is treated as cut off and a warning asks the user to
            // copy it again.
            if (!preview.ended) {
                AppText(
                    "This paste looks cut off. Copy it again in Dordatro Classic.",
                    role = TextRole.Caption,
                    tone = ContentTone.Warn,
                )
            }
        }

        stopLine(state)?.let {
            AppText(it, role = TextRole.Caption, tone = ContentTone.Error)
        }
    }
}

/**
 * The first matching case wins, so the order sets the priority: failure, then running, then parse
 * outcomes, then zero files found. For example, a running import with a TooBig outcome shows only
 * the running message. It returns null when nothing blocks.
 */
private fun stopLine(state: ClassicImportUiState): String? = when {
    state.failed -> "Dordatro couldn’t create a Brain. Nothing was imported."
    state.running -> "An import is already running."
    state.outcome is ClassicParseOutcome.NotAnExport ->
        "This doesn’t look like an Dordatro Classic export."
    state.outcome is ClassicParseOutcome.NewerVersion ->
        "This export is from a newer Dordatro Classic. Update Dordatro Next first."
    state.outcome is ClassicParseOutcome.TooBig ->
        "This export is too big to paste at once. In Dordatro Classic, " +
            "export one Brain at a time."
    // When preview is null, the safe call yields null, which isn't equal to 0, so a missing
    // preview never reaches this message.
    state.preview?.found == 0 ->
        "None of these files are on this computer. " +
            "Run the import on the Mac where Dordatro Classic is."
    else -> null
}
