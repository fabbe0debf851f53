package com.dordatro.desktop

import com.dordatro.desktop.app.composition.DocumentComponents

import java.nio.file.Path

/** Lets the user pick a folder through the file picker. */
internal class SyncFolderPicker(
    private val documentComponents: DocumentComponents,
) {
    /**
     * Returns the picker's result, including null, unchanged.
     */
    suspend fun pick(): Path? = documentComponents.filePicker.pickFolder()
}
