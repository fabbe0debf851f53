package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.autosync.AutoSyncPolicy
import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.autosync.TrackedRow
import com.dordatro.desktop.core.domain.document.DocumentError

/**
 * Maps an import's rejected files to the pane's notice: nothing when there are none, the file and reason
 * for a single one, otherwise a summary with the count and the shared error code (null when they differ).
 */
internal fun rejectionNotice(rejections: List<Pair<String, DocumentError>>): ImportNotice? = when {
    rejections.isEmpty() -> null
    // One rejection keeps its file name and full error. With two or more, names are dropped. For
    // example, two files failing with the same code give Summary(2, that code), while mixed codes
    // give Summary(2, null).
    rejections.size == 1 -> rejections.first().let { (file, error) -> ImportNotice.Rejected(file, error) }
    else -> ImportNotice.Summary(rejections.size, rejections.map { it.second.code }.distinct().singleOrNull())
}

/**
 * The detail pane's auto-sync item: the row's choice (Follows when there is none), whether it is effectively
 * tracked, and whether it sits in a folder; null when there's no local origin to show.
 */
fun autoSyncItem(
    hasLocalOrigin: Boolean,
    row: TrackedRow?,
    brainOn: Boolean,
): AutoSyncItem? = if (!hasLocalOrigin) {
    null
} else {
    // With no row, folderEnabled reaches isTracked as null and the folder flag is false.
    val choice = row?.choice ?: AutoSyncChoice.Follows
    AutoSyncItem(
        choice,
        AutoSyncPolicy.isTracked(choice, row?.folderEnabled, brainOn),
        row?.folderId != null,
    )
}
