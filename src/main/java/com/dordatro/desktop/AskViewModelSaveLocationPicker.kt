/*
 * Forwards a default file name and an optional starting directory to AwtFilePicker, and returns
 * its chosen Path, or its null, unchanged.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.platform.AwtFilePicker

import java.nio.file.Path

/** Opens the "save as" dialog. */
internal class AskViewModelSaveLocationPicker(
    private val picker: AwtFilePicker,
) {
    suspend operator fun invoke(defaultName: String, suggestedDirectory: Path?): Path? =
        picker.pickSaveLocation(defaultName, suggestedDirectory)
}
