package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.autosync.ScannedFile
import com.dordatro.desktop.core.domain.autosync.TrackedLink
import com.dordatro.desktop.core.domain.document.DocumentStatus

// One scan of a folder is compared against what's already tracked from it,
// with paths matched case-insensitively.
public object AutoSyncPlanner {
    public fun plan(
        links: List<TrackedLink>,
        files: List<ScannedFile>,
        folderEnabled: Boolean,
    ): FolderPlan {
        // Keys are lowercased paths. If two links share a key, associateBy keeps the last one.
        val byKey = links.associateBy { it.relativePath.key() }
        val seen = HashSet<String>()
        val toAdd = mutableListOf<ScannedFile>()
        val toCheck = mutableListOf<LinkedFile>()
        val toRevive = mutableListOf<LinkedFile>()
        var unchanged = 0
        var skipped = 0

        for (file in files) {
            val key = file.relativePath.key()
            if (!seen.add(key)) {
                skipped++ // second spelling of one file (case collision) — first wins
                continue
            }
            val link = byKey[key]
            when {
                // A new file in a disabled folder is neither added nor counted as skipped.
                link == null -> if (folderEnabled) toAdd += file
                // The auto-sync check comes before the status checks, so an Off link is skipped
                // even when missing or failed.
                !link.considered(folderEnabled) -> skipped++ // link not auto-synced
                link.status == DocumentStatus.MissingAtSource -> toRevive += LinkedFile(link, file)
                link.status is DocumentStatus.Failed ->
                    // a failed link is re-checked only once the file has changed
                    if (link.changed(file)) toCheck += LinkedFile(link, file) else unchanged++
                link.changed(file) -> toCheck += LinkedFile(link, file)
                else -> unchanged++
            }
        }
        // Only Ready, auto-synced links absent from the scan are marked missing. An empty scan
        // marks every one of them.
        val toMarkMissing = links.filter {
            it.relativePath.key() !in seen && it.status == DocumentStatus.Ready &&
                it.considered(folderEnabled)
        }
        return FolderPlan(toAdd, toCheck, toRevive, toMarkMissing, unchanged, skipped)
    }

    // Whether the link is auto-synced: On/Off win, Follows takes the folder's setting.
    private fun TrackedLink.considered(folderEnabled: Boolean): Boolean = when (choice) {
        AutoSyncChoice.Off -> false
        AutoSyncChoice.On -> true
        AutoSyncChoice.Follows -> folderEnabled
    }

    // Changed unless the modification time matches and the size, when known, matches too.
    private fun TrackedLink.changed(file: ScannedFile): Boolean =
        lastSeenModifiedAt == null || lastSeenModifiedAt != file.modifiedAt ||
            (fileSizeBytes != null && fileSizeBytes != file.sizeBytes)

    /**
     * Kotlin's lowercase() uses the invariant locale, so keys don't vary with the machine's
     * language.
     */
    internal fun String.key(): String = lowercase()
}
