package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.product.SupportedImportCatalog
import com.dordatro.desktop.core.settings.IngestionConfig
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * Folder expansion: turns dropped folders into the flat batch of importable
 * files the existing pipeline indexes, deterministically.
 *
 * Only the dropped folder's own tree is walked. Symlinks and hidden entries
 * (name starts with `.` or hidden attribute) are skipped, not followed. Every
 * walk is bounded by [IngestionConfig.maxFolderFiles] and [IngestionConfig.maxFolderDepth].
 *
 * Errors are not thrown: a folder that yields no files is refused via [FolderContents.refusal].
 */
class FolderExpander(
    private val config: IngestionConfig = IngestionConfig(),
) {

    /**
     * Expands dropped [paths] in input order. Non-directories pass through as
     * single-file entries (the pipeline imports what it supports and refuses
     * the rest per file). Directories are walked.
     */
    fun expand(paths: List<Path>): List<FolderContents> =
        paths.map { path ->
            when {
                Files.isDirectory(path) -> expandOne(path)
                else -> FolderContents(path, listOf(path), null)
            }
        }

    /**
     * Walks one folder bounded by the per-folder file cap. Overflow refuses
     * the whole folder as [FolderRefusal.TOO_LARGE]; it is never "partial".
     */
    private fun expandOne(folder: Path): FolderContents {
        // Stable traversal order: walkFileTree enumeration order is
        // filesystem-dependent; sorting by string form keeps batches
        // deterministic.
        val found = sortedSetOf(compareBy<Path> { it.toString() })
        // Set inside the visitor and read after the walk; TERMINATE alone would not tell the
        // caller why the walk stopped.
        var overflowed = false

        runCatching {
            // No FOLLOW_LINKS option is passed, so links are visited as links and never followed;
            // entries deeper than maxFolderDepth below the root are not visited.
            Files.walkFileTree(
                folder,
                emptySet(),
                config.maxFolderDepth,
                object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult = when {
                        overflowed -> FileVisitResult.TERMINATE
                        // The dropped root itself is always entered, even when its own name starts
                        // with a dot.
                        dir == folder -> FileVisitResult.CONTINUE
                        // Hidden or symlinked subdirectories are pruned whole, so nothing beneath
                        // them can become a candidate.
                        attrs.isSymbolicLink || isHidden(dir) -> FileVisitResult.SKIP_SUBTREE
                        else -> FileVisitResult.CONTINUE
                    }

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (isCandidate(file, attrs)) found.add(file)
                        // Counted after insertion, so exactly maxFolderFiles candidates are
                        // accepted; with a cap of 500, the 501st candidate marks overflow and ends
                        // the walk.
                        if (found.size > config.maxFolderFiles) overflowed = true
                        return if (overflowed) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                    }

                    // An unreadable entry must not fail its siblings.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                        FileVisitResult.CONTINUE
                },
            )
        }
        // An IOException escaping the visitor (e.g. the root itself being
        // unreadable) is swallowed here on purpose: expansion has no error
        // channel, and an unreadable root yields whatever `found`
        // accumulated, which lands as the same EMPTY refusal as any other
        // folder with no importable files.
        return when {
            // Overflow discards everything collected, so a capped folder contributes no files
            // instead of a partial batch.
            overflowed -> FolderContents(folder, emptyList(), FolderRefusal.TOO_LARGE)
            found.isEmpty() -> FolderContents(folder, emptyList(), FolderRefusal.EMPTY)
            else -> FolderContents(folder, found.toList(), null)
        }
    }

    /**
     * A file the pipeline can actually import: regular, not a symlink, not
     * hidden, carrying one of the supported extensions.
     */
    private fun isCandidate(path: Path, attrs: BasicFileAttributes): Boolean =
        attrs.isRegularFile &&
            !attrs.isSymbolicLink &&
            !isHidden(path) &&
            path.extension.lowercase() in SupportedImportCatalog.extensions

    /**
     * Hidden means something different per platform: a leading dot on POSIX,
     * the explicit hidden attribute on Windows. Both are checked everywhere.
     */
    private fun isHidden(path: Path): Boolean =
        path.name.startsWith(".") || runCatching { Files.isHidden(path) }.getOrDefault(false)
}
