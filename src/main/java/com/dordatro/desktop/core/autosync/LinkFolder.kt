package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.data.autosync.AutoSyncRepository
import com.dordatro.desktop.core.domain.autosync.AutoSyncFolder
import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId
import com.dordatro.desktop.core.domain.ids.BrainId
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock

/**
 * Links a directory for auto-sync. Validates that `picked` is a real directory and not already inside
 * or containing an existing link.
 * Stores the **normalized absolute path string**; containment checks then resolve through [Path].
 */
class LinkFolder(
    private val repository: AutoSyncRepository,
    private val clock: Clock,
) {
    suspend fun link(brainId: BrainId, picked: Path): LinkFolderResult {
        // Normalizing first removes "." and ".." segments, so the directory check, the comparisons
        // and the stored rootPath all use one form.
        val root = picked.toAbsolutePath().normalize()
        if (!Files.isDirectory(root)) return LinkFolderResult.NotAFolder

        // Stored paths get the same normalization, so the comparisons with root line up.
        val existing = repository.listFolders(brainId).map { Path.of(it.rootPath).toAbsolutePath().normalize() }
        // Case-insensitive identity: /Work and /work are rejected as the same link.
        if (existing.any { it.sameAs(root) }) return LinkFolderResult.AlreadyLinked
        // Path.startsWith is component-based, so /a/bc is not treated as inside /a/b.
        if (existing.any { it.startsWith(root) || root.startsWith(it) }) return LinkFolderResult.InsideLinked

        val id = AutoSyncFolderId.random()
        val folder = AutoSyncFolder(
            id = id,
            brainId = brainId,
            rootPath = root.toString(),
            enabled = true,
            createdAt = clock.instant(),
            lastScanAt = null,
            lastStatus = FolderStatus.NEVER_SCANNED,
        )
        // Reached only after every check passes, so a rejected pick stores nothing.
        repository.addFolder(folder)
        return LinkFolderResult.Linked(id)
    }

    /**
     * Compares whole path strings and ignores case on every file system.
     */
    private fun Path.sameAs(other: Path): Boolean = toString().equals(other.toString(), ignoreCase = true)
}
