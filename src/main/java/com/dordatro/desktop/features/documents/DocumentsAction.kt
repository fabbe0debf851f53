/*
 * Defines the closed set of user events for a documents screen: adding files, folders or a web
 * page, acting on one document row, entering a date, and dismissing notices or errors.
 */
package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.ids.DocumentId
import java.nio.file.Path

// ---- Actions --------------------------------------------------------------

sealed interface DocumentsAction {
    // Adding documents
    data object AddFilesClicked : DocumentsAction
    data object AddFolderClicked : DocumentsAction
    data class FilesDropped(val paths: List<Path>) : DocumentsAction

    // Web page
    data object AddWebPageClicked : DocumentsAction
    data class WebUrlChanged(val url: String) : DocumentsAction
    /**
     * Submitting carries no URL, so the address must come from earlier WebUrlChanged events.
     */
    data object WebFormSubmitted : DocumentsAction
    data object WebFormDismissed : DocumentsAction

    // Row
    data class RetryClicked(val id: DocumentId) : DocumentsAction
    data class DeleteClicked(val id: DocumentId) : DocumentsAction
    /**
     * Both delete events carry the same DocumentId, so one deletion is two separate events.
     */
    data class DeleteConfirmed(val id: DocumentId) : DocumentsAction
    data class AutoSyncChoiceSet(
        val id: DocumentId,
        val choice: AutoSyncChoice,
    ) : DocumentsAction

    // Free-form date entry
    data class SetDateClicked(val id: DocumentId) : DocumentsAction
    data class DateEntryChanged(val text: String) : DocumentsAction
    /**
     * These carry no id or text, so what they act on must be known from earlier SetDateClicked and
     * DateEntryChanged events.
     */
    data object DateEntrySubmitted : DocumentsAction
    data object UseDetectedDateClicked : DocumentsAction
    data object DialogDismissed : DocumentsAction

    // Notice / error dismiss
    data object NoticeDismissed : DocumentsAction
    data object ErrorDismissed : DocumentsAction
}
