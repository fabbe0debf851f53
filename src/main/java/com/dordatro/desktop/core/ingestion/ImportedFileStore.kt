/*
 * Keeps imported files under one root and accepts or returns only root-relative paths. Writes go
 * through copyIntoStore, which stages the bytes in a hidden .part file beside the target and then
 * moves it into place. importSource copies a file and then hashes the stored copy, so the caller
 * gets the path and digest together. Reads go through resolve, while deletes and listings walk the
 * fixed documents/<documentId> folders directly. The delete helpers return true only when nothing
 * is left behind.
 */
package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

/**
 * The workspace's managed copies of imported files, under [root]:
 *
 *  - `documents/<documentId>/<versionId>/source[.ext]`: the file of one version;
 *  - `documents/<documentId>/sources/source[.ext]`: a file copied in before its document has a
 *    version (a new import), kept for retries.
 *
 * Paths handed in and out are relative to [root], with `/` separators. Every method does blocking
 * file IO; callers switch to their IO dispatcher.
 */
class ImportedFileStore(
    private val root: Path,
) {
    /**
     * The root is normalized once, so the startsWith check in resolve compares like with like.
     */
    private val normalizedRoot: Path = root.toAbsolutePath().normalize()

    /** A copied-in source: where it is stored and the SHA-256 of its bytes. */
    data class StoredSource(
        val relativePath: String,
        val sha256: String,
    )

    /** Copies [source] into the store as the not-yet-versioned source of [documentId]. */
    fun importSource(source: Path, documentId: DocumentId): StoredSource {
        // The source's extension is kept in lowercase; for example, Report.PDF is stored as
        // documents/<id>/sources/source.pdf.
        val relativePath = "$DOCUMENTS/${documentId.value}/$SOURCES/" + fileName(source.extension)
        try {
            copyIntoStore(source, relativePath)
        } catch (unreadable: FileSystemException) {
            // A source that is gone or can't be read is the document's failure; the store's own stay as they are.
            if (unreadable.file != source.toString()) throw unreadable
            throw DocumentException(DocumentError.FileUnavailable, unreadable)
        }
        // The digest is taken from the stored copy, so it matches the bytes the store keeps.
        return StoredSource(relativePath, sha256(relativePath))
    }

    /** Where the file of [versionId] of [documentId] is kept, for a file of [extension]. */
    fun sourceRelativePath(documentId: DocumentId, versionId: DocumentVersionId, extension: String?): String =
        "$DOCUMENTS/${documentId.value}/${versionId.value}/" + fileName(extension)

    /**
     * Copies [source] to [relativePath], replacing what is there. The bytes go to a temporary file
     * beside the target first, so the target is never left half written.
     */
    fun copyIntoStore(source: Path, relativePath: String) {
        val target = resolve(relativePath)
        Files.createDirectories(target.parent)
        // The leading dot keeps findExistingSource from picking up the temporary file, and the
        // random UUID gives each concurrent copy to the same target its own temporary file.
        val temporary = target.resolveSibling(".${target.fileName}.${UUID.randomUUID()}.part")
        try {
            Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING)
            // The move is atomic, so a reader sees either the old file or the complete new one.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temporary file is already gone; after a failure this
            // removes the partial copy.
            Files.deleteIfExists(temporary)
        }
    }

    /** Lowercase hex SHA-256 of the stored file at [relativePath]. */
    fun sha256(relativePath: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(resolve(relativePath)).use { input ->
            val buffer = ByteArray(HASH_BUFFER_BYTES)
            // The file is read in 64 KiB chunks, so a large file is never held in memory whole.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * This is false for a directory as well as for a missing path.
     */
    fun exists(relativePath: String): Boolean = Files.isRegularFile(resolve(relativePath))

    /**
     * Files.size throws when the file is missing.
     */
    fun sizeBytes(relativePath: String): Long = Files.size(resolve(relativePath))

    /**
     * The absolute path of [relativePath]. A path that is absolute or leaves the store (`..`)
     * is refused with [IllegalArgumentException].
     */
    fun resolve(relativePath: String): Path {
        val relative = Path.of(relativePath)
        // An absolute path is refused here, before it could replace the root in resolve.
        require(!relative.isAbsolute) { "store paths are relative" }
        val resolved = normalizedRoot.resolve(relative).normalize()
        // For example, "documents/../../x" normalizes outside the root and is refused. "" or "."
        // resolves to the root itself and is refused too.
        require(resolved.startsWith(normalizedRoot) && resolved != normalizedRoot) { "path leaves the file store" }
        return resolved
    }

    /** The absolute path of the stored file at [relativePath]. */
    fun pathFor(relativePath: String): Path = resolve(relativePath)

    /** Removes every file of [documentId]. True when none is left (also when there was none). */
    fun deleteDocumentFiles(documentId: DocumentId): Boolean =
        deleteTree(normalizedRoot.resolve(DOCUMENTS).resolve(documentId.value))

    /** Removes the files of one version. True when none is left. */
    fun deleteVersionFiles(documentId: DocumentId, versionId: DocumentVersionId): Boolean =
        deleteTree(normalizedRoot.resolve(DOCUMENTS).resolve(documentId.value).resolve(versionId.value))

    /** Removes the not-yet-versioned sources of [documentId]. True when none is left. */
    fun deleteSources(documentId: DocumentId): Boolean =
        deleteTree(normalizedRoot.resolve(DOCUMENTS).resolve(documentId.value).resolve(SOURCES))

    /** A stored not-yet-versioned source of [documentId], or null when there is none. */
    fun findExistingSource(documentId: DocumentId): String? {
        val directory = normalizedRoot.resolve(DOCUMENTS).resolve(documentId.value).resolve(SOURCES)
        // A document without a sources folder has no pending source.
        if (!Files.isDirectory(directory)) return null
        // Dotfiles are skipped, which includes in-progress .part files. Sorting makes the pick
        // stable when several files are present.
        val file = Files.list(directory).use { entries ->
            entries.filter { it.isRegularFile() && !it.fileName.toString().startsWith(".") }
                .sorted()
                .findFirst()
                .orElse(null)
        } ?: return null
        // Joining the path parts with "/" keeps the returned path in the store's format on every
        // operating system.
        return normalizedRoot.relativize(file).joinToString("/")
    }

    /**
     * Every document that has files in the store, with the newest modification time (epoch
     * milliseconds) of anything under its folder.
     */
    fun storedDocuments(): Map<DocumentId, Long> {
        val documents = normalizedRoot.resolve(DOCUMENTS)
        if (!Files.isDirectory(documents)) return emptyMap()
        // Only subfolders count; plain files directly under documents are ignored.
        val folders = Files.list(documents).use { entries -> entries.filter { Files.isDirectory(it) }.toList() }
        return folders.associate { folder ->
            val newest = Files.walk(folder).use { tree ->
                tree.mapToLong { Files.getLastModifiedTime(it).toMillis() }.max().orElse(0L)
            }
            // The folder name is taken as the document id as it stands.
            DocumentId(folder.fileName.toString()) to newest
        }
    }

    /**
     * For example, " PDF " becomes "source.pdf", while null or blank gives "source".
     */
    private fun fileName(extension: String?): String =
        extension?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }?.let { "$SOURCE_NAME.$it" } ?: SOURCE_NAME

    private fun deleteTree(directory: Path): Boolean {
        // A directory that is already missing counts as deleted.
        if (!Files.exists(directory)) return true
        return try {
            Files.walk(directory).use { tree ->
                tree.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) }
            }
            // The existence check after the walk decides the result.
            !Files.exists(directory)
        } catch (_: IOException) {
            false
        } catch (_: UncheckedIOException) {
            false
        }
    }

    private companion object {
        const val DOCUMENTS = "documents"
        const val SOURCES = "sources"
        const val SOURCE_NAME = "source"
        const val HASH_BUFFER_BYTES = 64 * 1024
    }
}
