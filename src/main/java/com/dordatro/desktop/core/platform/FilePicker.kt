package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import java.nio.file.Path

/**
 * Native file and folder selection dialogs.
 */
interface FilePicker {
    /** Returns the chosen document paths, limited to [allowedTypes]. */
    suspend fun pickDocuments(allowedTypes: Set<SupportedDocumentType>): List<Path>

    /** Returns the chosen folder, or null. */
    suspend fun pickFolder(): Path?

    /**
     * Shows a native "save as" dialog for writing a file the user chose the path
     * for. Returns the chosen destination, or null. The default returns null.
     */
    suspend fun pickSaveLocation(suggestedName: String, folder: Path?): Path? = null
}
