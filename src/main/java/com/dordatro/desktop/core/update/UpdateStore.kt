package com.dordatro.desktop.core.update

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Filesystem boundary of the download store. Every method that touches the disk is
 * suspendable and runs on the injected IO dispatcher.
 */
class UpdateStore(
    val directory: Path,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /** Final download location of [release]. */
    fun artifactPath(release: UpdateRelease): Path = directory.resolve(release.fileName)

    /** In-progress sibling of [artifactPath]. */
    fun partPath(release: UpdateRelease): Path =
        directory.resolve(release.fileName + PART_SUFFIX)

    fun helperPath(name: String): Path = directory.resolve(name)

    /** Staging subdirectory of [directory]. */
    val stagingDirectory: Path get() = directory.resolve(STAGING_DIRECTORY_NAME)

    /** Install result file inside [directory]. */
    val resultFile: Path get() = directory.resolve(RESULT_FILE_NAME)

    /** Creates [directory] if it is missing and returns it. */
    suspend fun ensureDirectory(): Path = withContext(ioDispatcher) {
        // This is a no-op when the directory already exists. It throws if a regular file occupies
        // that path.
        Files.createDirectories(directory)
    }

    /** Usable space on the volume holding [directory]; creates [directory] first. */
    suspend fun usableBytes(): Long = withContext(ioDispatcher) {
        // getFileStore throws on a missing path, so the directory is created first.
        Files.createDirectories(directory)
        Files.getFileStore(directory).usableSpace
    }

    /** Byte size of a regular file, `0` when it does not exist. */
    suspend fun sizeOf(path: Path): Long = withContext(ioDispatcher) {
        // isRegularFile makes directories and missing paths report 0 instead of throwing.
        if (Files.isRegularFile(path)) Files.size(path) else 0L
    }

    suspend fun exists(path: Path): Boolean = withContext(ioDispatcher) { Files.exists(path) }

    /** Removes a single file or a whole directory tree; idempotent. */
    suspend fun delete(path: Path) = withContext(ioDispatcher) {
        deleteTree(path)
    }

    /**
     * Removes every top-level entry of [directory] for which [keep] is `false`. A missing
     * directory is a no-op.
     */
    suspend fun cleanup(keep: (entryFileName: String) -> Boolean) = withContext(ioDispatcher) {
        // Files.list throws on a missing directory, so this guard makes a fresh install a no-op.
        if (!Files.isDirectory(directory)) return@withContext
        // Files.list holds an open directory handle until the stream is closed, so use is needed.
        // Only top-level entries are tested, and a kept directory keeps its whole tree.
        Files.list(directory).use { entries ->
            entries.filter { !keep(it.name) }.forEach { deleteTree(it) }
        }
    }

    /**
     * deleteRecursively is experimental in kotlin.io.path, so it needs this opt-in.
     */
    @OptIn(ExperimentalPathApi::class)
    private fun deleteTree(path: Path) {
        // deleteIfExists makes a missing file a no-op, which keeps repeated delete calls harmless.
        if (Files.isDirectory(path)) path.deleteRecursively() else Files.deleteIfExists(path)
    }

    companion object {
        const val DIRECTORY_NAME = "updates"
        const val PART_SUFFIX = ".part"

        const val STAGING_DIRECTORY_NAME = "staging"
        const val RESULT_FILE_NAME = "install-result.txt"

        /**
         * Whether [name] is a release-installer file this store could have written: a
         * full artifact (`Dordatro-<version>.<ext>`) or its in-progress sibling
         * (`….<ext>.part`) for some known [UpdatePlatform].
         */
        fun isArtifactName(name: String): Boolean =
            name.startsWith("Dordatro-") && UpdatePlatform.entries.any { platform ->
                name.endsWith(".${platform.artifactExtension}") ||
                    name.endsWith(".${platform.artifactExtension}$PART_SUFFIX")
            }
    }
}
