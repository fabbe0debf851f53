package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.document.DateSource
import com.dordatro.desktop.core.domain.document.DocumentDating
import com.dordatro.desktop.core.domain.ids.DocumentId

/**
 * Which dialog, if any, the Documents screen is showing. Only one can be open
 * at a time, so they share a single state slot.
 */
sealed interface DocumentsDialogState {

    /** The user asked to delete a document and is being asked to confirm it. */
    data class ConfirmDelete(
        val id: DocumentId,
        val displayName: String,
        /** True when the document came from a watched folder (Auto Sync). */
        val folderLinked: Boolean = false,
    ) : DocumentsDialogState

    /**
     * The user asked to set or correct a document's date and is typing the day
     * to use.
     */
    data class SetDate(
        val id: DocumentId,
        val displayName: String,
        /** The stamp already on the document, or null when none was found. */
        val current: DocumentDating?,
        /** The raw day entered. */
        val entry: String = "",
        /** Whether the entry was rejected, so the field can say why. */
        val invalid: Boolean = false,
    ) : DocumentsDialogState {
        /** Whether the document's current date was set by the user. */
        val userDateSet: Boolean get() = current?.documentDate?.source == DateSource.USER
    }
}
