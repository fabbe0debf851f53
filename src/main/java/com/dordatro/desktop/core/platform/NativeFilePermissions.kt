package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.logging.Logger
import java.nio.file.Path

/**
 * Grants executability to a freshly extracted native helper binary.
 */
interface NativeFilePermissions {
    /** Make [binary] executable; [directory] is the extracted directory that contains it. Best-effort. */
    fun prepareExecutable(binary: Path, directory: Path)

    companion object {
        /** The policy for the current OS: [MacNativeFilePermissions] on macOS, a no-op elsewhere. */
        fun forCurrentOs(runner: ProcessRunner, logger: Logger): NativeFilePermissions {
            // Any os.name containing "mac" selects the macOS policy. A missing property becomes
            // empty and gets the no-op.
            val isMac = System.getProperty("os.name").orEmpty().lowercase().contains("mac")
            return if (isMac) MacNativeFilePermissions(runner, logger) else NoOpNativeFilePermissions
        }
    }
}
