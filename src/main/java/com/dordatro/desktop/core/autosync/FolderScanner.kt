/*
 * Lists a linked folder's importable files for an auto-sync pass, off the caller's thread on the
 * I/O dispatcher. The root is first checked for existence and readability, then walked by the
 * shared expander, and each file it returns becomes a ScannedFile with a slash-joined relative
 * path, size and modification time. Unreadable files and saved answers are counted rather than
 * listed. The result is either an Unavailable outcome carrying a folder status or a Listed outcome
 * with the files and both counts.
 */
package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.autosync.ScannedFile
import com.dordatro.desktop.core.export.ExportMark
import com.dordatro.desktop.core.ingestion.FolderExpander
import com.dordatro.desktop.core.ingestion.FolderRefusal
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Lists the importable files of a linked folder with the same walk, caps and skip rules as
 * dropping the folder ([FolderExpander]). Files that can't be read (online-only placeholders) and
 * answers this app saved itself are left out and counted.
 */
class FolderScanner(
    private val expander: FolderExpander,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * All the file-system calls here block, so the whole scan runs on the injected I/O dispatcher.
     */
    internal suspend fun scan(root: Path): ScanOutcome = withContext(ioDispatcher) {
        when {
            // The directory test comes first, so a path that does not exist reports
            // FOLDER_NOT_FOUND rather than PERMISSION_DENIED.
            !Files.isDirectory(root) -> return@withContext ScanOutcome.Unavailable(FolderStatus.FOLDER_NOT_FOUND)
            !Files.isReadable(root) -> return@withContext ScanOutcome.Unavailable(FolderStatus.PERMISSION_DENIED)
        }
        // The expander takes a list of roots and returns one result per root; single() takes the
        // one result for this root.
        val contents = expander.expand(listOf(root)).single()
        // Only the TOO_LARGE refusal makes the folder unavailable; any other refusal falls through
        // and lists whatever files the result holds.
        if (contents.refusal == FolderRefusal.TOO_LARGE) {
            return@withContext ScanOutcome.Unavailable(FolderStatus.FOLDER_TOO_LARGE)
        }
        var placeholders = 0
        var savedAnswers = 0
        val files = contents.files.mapNotNull { file ->
            when {
                // Readability is tested before the saved-answer mark, so an unreadable saved
                // answer is counted as a placeholder.
                !Files.isReadable(file) -> { placeholders++; null }
                ExportMark.isSavedAnswer(file) -> { savedAnswers++; null }
                else -> runCatching {
                    ScannedFile(
                        relativePath = root.relativize(file).joinToString("/"),
                        sizeBytes = Files.size(file),
                        modifiedAt = Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis()),
                    )
                }.getOrNull()
            }
        }
        // The counts reach the pass as skipped files.
        ScanOutcome.Listed(files, placeholders, savedAnswers)
    }
}
