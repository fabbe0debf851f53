package com.dordatro.desktop.core.ai.local.engine

import com.dordatro.desktop.core.logging.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Keeps the engine PID across sessions so a later start can find an orphan. I/O failures are
 * logged or turned into null, never thrown.
 */
class EnginePidFile(
    private val file: Path,
    private val logger: Logger,
) {
    fun write(pid: Long) {
        try {
            Files.createDirectories(file.parent)
            // Overwrites any earlier pid.
            Files.writeString(file, pid.toString())
        } catch (e: IOException) {
            logger.warn(
                "local_llm_pid_file_write_failed",
                "cause" to e::class.simpleName,
            )
        }
    }

    fun read(): Long? =
        try {
            if (Files.isRegularFile(file)) {
                // Blank or non-numeric content reads as null, just like a missing file.
                Files.readString(file).trim().toLongOrNull()
            } else {
                null
            }
        } catch (ignored: IOException) {
            null
        }

    fun clear() {
        try {
            Files.deleteIfExists(file)
        } catch (e: IOException) {
            logger.warn(
                "local_llm_pid_file_clear_failed",
                "cause" to e::class.simpleName,
            )
        }
    }

    /**
     * Kill a stale llama-server process left behind by a previous
     * session that didn't shut down cleanly.
     *
     * Safety: only ever kills a process whose command line matches
     * the expected engine binary name, never a generic "whatever
     * happens to hold that PID now" — the OS reuses PIDs, and a
     * recycled PID could by now belong to something entirely
     * unrelated that we must not touch.
     *
     * @return true if an orphan was found and terminated, false if
     *   there was nothing to clean up (no pid file, stale pid that no
     *   longer exists, or a live process that isn't ours).
     */
    fun killOrphan(): Boolean {
        val storedPid = read()
        if (storedPid == null) {
            // Nothing to clean up. Clear anyway: a pid file that
            // exists but doesn't parse as a number is itself stale
            // and shouldn't be left behind.
            clear()
            return false
        }

        // Empty when no live process has that PID.
        val handle = ProcessHandle.of(storedPid).orElse(null)
        val killed =
            if (handle != null && handle.isAlive && isEngineCommand(handle.info().command().orElse(null) ?: "")) {
                // Only requests termination; doesn't wait for the process to exit.
                handle.destroyForcibly()
                logger.warn("local_llm_orphan_killed")
                true
            } else {
                // Stale pid (process already gone) or PID got
                // recycled to an unrelated process — leave it alone.
                false
            }
        // Removed in every outcome, so a stored pid is acted on at most once.
        clear()
        return killed
    }

    companion object {
        /**
         * True only when [command]'s binary name is llama-server with
         * nothing else appended — "llama-server" exactly, or with an
         * ".exe" suffix. Guards against a recycled PID that happens
         * to be a process like "llama-server-backup" that merely
         * begins with the same string.
         */
        fun isEngineCommand(command: String): Boolean {
            // Both separators are stripped so Windows and POSIX paths work, case-insensitively;
            // "C:\bin\LLAMA-SERVER.EXE" matches.
            val name = command.substringAfterLast('/').substringAfterLast('\\').lowercase()
            return name.removeSuffix(".exe") == "llama-server"
        }
    }
}
