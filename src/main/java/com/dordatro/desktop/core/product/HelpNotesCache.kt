package com.dordatro.desktop.core.product

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The device help-summary cache: the last received help-notes envelope.
 *
 * Written via a temp file + atomic replace, so an interrupted write cannot truncate the previous
 * cache; an absent, unreadable or oversized cache reads as null.
 */
class HelpNotesCache(private val file: Path) {

    /** The last received envelope's raw JSON bytes, or null when absent/unreadable/oversized. The
     *  size cap (1 MiB) keeps a padded or corrupted file from being loaded unbounded. */
    fun read(): ByteArray? =
        try {
            // The size check runs before reading, so an oversized file is never loaded; a
            // directory or missing file reads as null.
            if (Files.isRegularFile(file) && Files.size(file) <= 1_048_576L) Files.readAllBytes(file) else null
        } catch (_: IOException) {
            null
        }

    /** Replace the cache with [envelope]'s bytes (temp file in the same directory + atomic move). */
    fun write(envelope: ByteArray) {
        Files.createDirectories(file.parent)
        // The temp file sits in the same directory because ATOMIC_MOVE can only work within one
        // file system.
        val tmp = Files.createTempFile(file.parent, file.fileName.toString(), ".tmp")
        try {
            Files.write(tmp, envelope)
            Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp path is gone, so this only removes leftovers when
            // the write or move threw.
            Files.deleteIfExists(tmp)
        }
    }

    companion object {
        const val DIRECTORY = "help"
        const val FILE_NAME = "help-notes.json"

        /** The cache under the app's data root: `<appDataLocal>/help/help-notes.json`. */
        fun under(appDataLocal: Path): HelpNotesCache = HelpNotesCache(appDataLocal.resolve(DIRECTORY).resolve(FILE_NAME))
    }
}
