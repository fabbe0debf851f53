/*
 * Runs two independent steps in order: a POSIX permission change on the binary, then a recursive
 * xattr run through the runner over the whole directory; IOException and unsupported-file-system
 * failures in either step are logged, not thrown.
 */
package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.logging.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.time.Duration

/**
 * macOS: sets `rwxr-xr-x` on the binary and clears the Gatekeeper quarantine attribute across [directory] with
 * `xattr`. Failures are logged and skipped rather than treated as fatal.
 */
class MacNativeFilePermissions(
    private val runner: ProcessRunner,
    private val logger: Logger,
) : NativeFilePermissions {

    override fun prepareExecutable(binary: Path, directory: Path) {
        try {
            // A failure here is only logged, so the quarantine step below still runs.
            Files.setPosixFilePermissions(binary, EXECUTABLE_PERMISSIONS)
        } catch (e: IOException) {
            logger.warn("native_exec_bit_failed", "cause" to e::class.simpleName)
        } catch (e: UnsupportedOperationException) {
            logger.warn("native_exec_bit_failed", "cause" to e::class.simpleName) // no POSIX on this file system
        }
        val result = try {
            // -d deletes the named attribute and -r recurses, so every file under directory is
            // cleared, not just the binary.
            runner.run(listOf(XATTR, "-dr", QUARANTINE_ATTRIBUTE, directory.toString()), XATTR_TIMEOUT)
        } catch (e: IOException) {
            logger.warn("native_quarantine_clear_failed", "cause" to e::class.simpleName)
            // A launch failure leaves no result to check, so the call ends here.
            return
        }
        // An unsuccessful run is logged with its exit code, and the call still returns normally.
        if (!result.succeeded) {
            logger.warn("native_quarantine_clear_failed", "exit" to result.exitCode)
        }
    }

    companion object {
        const val XATTR = "/usr/bin/xattr"
        const val QUARANTINE_ATTRIBUTE = "com.apple.quarantine"
        private val XATTR_TIMEOUT: Duration = Duration.ofSeconds(30)
        /**
         * Octal 755: owner read-write-execute, group and others read-execute.
         */
        private val EXECUTABLE_PERMISSIONS: Set<PosixFilePermission> = setOf(
            PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_READ,
            PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_READ,
            PosixFilePermission.OTHERS_EXECUTE,
        )
    }
}
