/*
 * Finds a llama-server binary in the first candidate directory that holds one and describes it as
 * an EngineInstall with a build label. On non-Windows systems, a binary without execute permission
 * is fixed in place first. If that fails, the directory's regular files are copied into a
 * per-build folder under fallbackDirectory and the copy is made executable. locate returns null
 * when no candidate has the binary or both repairs fail.
 */
package com.dordatro.desktop.core.ai.local.engine

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission

class EngineLocator(
    private val candidates: List<Path>,
    private val fallbackDirectory: Path,
    private val isWindows: Boolean = System.getProperty("os.name").lowercase()
        .contains("win"),
    private val markExecutable: (Path) -> Unit = ::setExecuteBits,
) {
    private val binaryName = if (isWindows) "llama-server.exe" else "llama-server"

    fun locate(): EngineInstall? {
        val directory =
            candidates.firstOrNull { Files.isRegularFile(it.resolve(binaryName)) }
                ?: return null
        val located =
            EngineInstall(
                binary = directory.resolve(binaryName),
                directory = directory,
                build = readBuild(directory),
            )
        // Windows has no execute bit to check, so the found install is returned unchanged.
        return if (isWindows || Files.isExecutable(located.binary)) {
            located
        } else {
            repairInPlace(located) ?: copyToFallback(located)
        }
    }

    /**
     * Returns the install only if Files.isExecutable holds after markExecutable runs. The POSIX
     * permission calls throw UnsupportedOperationException on file systems without POSIX
     * attributes, and that counts as failure here.
     */
    private fun repairInPlace(install: EngineInstall): EngineInstall? =
        try {
            markExecutable(install.binary)
            install.takeIf { Files.isExecutable(it.binary) }
        } catch (ignored: IOException) {
            null
        } catch (ignored: UnsupportedOperationException) {
            null
        }

    private fun copyToFallback(install: EngineInstall): EngineInstall? =
        try {
            // The copy goes into a subfolder named by the build label, so a build of "b42" lands
            // in fallbackDirectory/b42. REPLACE_EXISTING lets a later run overwrite an earlier
            // copy.
            val target = fallbackDirectory.resolve(install.build ?: "unversioned")
            Files.createDirectories(target)
            Files.list(install.directory).use { entries ->
                entries.filter(Files::isRegularFile).forEach { source ->
                    Files.copy(
                        source,
                        target.resolve(source.fileName),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            }
            val binary = target.resolve(binaryName)
            markExecutable(binary)
            EngineInstall(binary = binary, directory = target, build = install.build)
                .takeIf { Files.isExecutable(binary) }
        } catch (ignored: IOException) {
            null
        }

    /**
     * Uses the trimmed content of engine-version.txt, or the directory's own name when that file
     * is missing, unreadable or blank; a file holding " b42\n" yields "b42".
     */
    private fun readBuild(directory: Path): String? {
        val buildFile = directory.resolve(BUILD_FILE_NAME).takeIf(Files::isRegularFile)
        return buildFile
            ?.let { runCatching { Files.readString(it).trim() }.getOrNull() }
            ?.takeIf(String::isNotEmpty)
            ?: directory.fileName?.toString()?.takeIf(String::isNotEmpty)
    }

    companion object {
        const val BUILD_FILE_NAME = "engine-version.txt"
        const val ENGINE_DIR_PROPERTY = "dordatro.localLlm.engineDir"

        /**
         * When the system property is set, its directory is tried before every store candidate.
         */
        fun candidates(storeCandidates: List<Path>): List<Path> =
            listOfNotNull(System.getProperty(ENGINE_DIR_PROPERTY)?.let(Path::of)) +
                storeCandidates

        /** Adds execute permission for owner, group and others to [binary]. */
        internal fun setExecuteBits(binary: Path) {
            val permissions = Files.getPosixFilePermissions(binary).toMutableSet()
            permissions +=
                setOf(
                    PosixFilePermission.OWNER_EXECUTE,
                    PosixFilePermission.GROUP_EXECUTE,
                    PosixFilePermission.OTHERS_EXECUTE,
                )
            Files.setPosixFilePermissions(binary, permissions)
        }
    }
}
