/*
 * Reads and writes team recovery packages of at most 8192 bytes at paths picked through
 * TeamRecoveryPackageDialog. Import asks the dialog for a path, then checks and reads the file on
 * the IO dispatcher. Export checks the size, asks for a path with a default name and adds the
 * extension if needed. It then writes through a temporary file that is moved over the target. If
 * the dialog returns no path, import yields null and export yields false.
 */
package com.dordatro.desktop.core.platform

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeTeamRecoveryPackageFiles(
    private val dialog: TeamRecoveryPackageDialog,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : TeamRecoveryPackageFiles {
    override suspend fun chooseImportPackage(): ByteArray? {
        val selected = dialog.chooseImportPath() ?: return null
        return withContext(ioDispatcher) {
            require(Files.isRegularFile(selected)) { "selected recovery package is not a file" }
            require(Files.size(selected) <= 8192L) { "recovery package is too large" }
            val bytes = Files.readAllBytes(selected)
            // The size is checked again after reading because the file can change between the size
            // query and the read.
            require(bytes.size <= 8192) { "recovery package is too large" }
            bytes
        }
    }

    override suspend fun saveExportPackage(packageBytes: ByteArray): Boolean {
        require(packageBytes.size <= 8192) { "recovery package is too large" }
        // A cancelled dialog returns false. A chosen name without the extension gets it appended,
        // so "backup" becomes "backup.dordatro-recovery".
        val selected = dialog.chooseExportPath(DEFAULT_FILE_NAME)?.withRecoveryExtension()
            ?: return false
        withContext(ioDispatcher) {
            writeAtomically(selected, packageBytes)
        }
        return true
    }

    private fun writeAtomically(target: Path, packageBytes: ByteArray) {
        val parent = target.toAbsolutePath().normalize().parent
            ?: throw IllegalArgumentException("recovery package path has no parent")
        // The temporary file sits in the target's own directory so the move stays on one file
        // system, which an atomic move needs.
        val temporary = Files.createTempFile(parent, ".dordatro-recovery-", ".tmp")
        try {
            // createTempFile has already made the file, so CREATE is not needed here.
            Files.write(temporary, packageBytes, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
            try {
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // If the file system rejects an atomic move, a plain replacing move is used
                // instead.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path is gone, so this does nothing then. If
            // writing or moving fails, it removes the leftover file.
            Files.deleteIfExists(temporary)
        }
    }

    private fun Path.withRecoveryExtension(): Path {
        val name = fileName.toString()
        // Because the match ignores case, "x.DORDATRO-RECOVERY" is kept as is.
        return if (name.endsWith(".dordatro-recovery", ignoreCase = true)) {
            this
        } else {
            resolveSibling("$name.dordatro-recovery")
        }
    }

    companion object {
        const val DEFAULT_FILE_NAME = "dordatro-team-recovery.dordatro-recovery"
    }
}
