package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.logging.Logger
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * JVM [FileRevealer] that never crashes the UI when revealing outputs.
 *
 * Uses a deterministic per-OS shell command and treats any launch exception as a
 * failed reveal. The launch itself is injected so the whole platform branch is
 * testable without spawning a process.
 */
class DesktopFileRevealer(
    private val logger: Logger,
    private val osName: String = System.getProperty("os.name").orEmpty(),
    private val launch: (List<String>) -> Unit = { command -> ProcessBuilder(command).start() },
) : FileRevealer {

    // Order matters: an unparseable string becomes FAILED, and a missing file becomes MISSING
    // before any process starts.
    override fun reveal(path: String): RevealOutcome {
        val file = try {
            Path.of(path)
        } catch (exception: InvalidPathException) {
            logger.warn("reveal_not_a_path")
            return RevealOutcome.FAILED
        }
        if (!Files.exists(file)) {
            logger.info("reveal_missing")
            return RevealOutcome.MISSING
        }

        val absolute = file.toAbsolutePath().toString()
        val command = when {
            isMac() -> listOf("open", "-R", absolute)
            // Explorer needs "/select," and the path joined as one argument, with no space after
            // the comma.
            isWindows() -> listOf("explorer", "/select,$absolute")
            else -> {
                // Linux/other: reveal = opening the containing directory.
                val parent = file.toAbsolutePath().parent ?: file
                // A root path has no parent, so the path itself is opened instead.
                listOf("xdg-open", parent.toString())
            }
        }

        // Success means only that the process started. Its exit status is never checked, so
        // REVEALED does not prove the window appeared.
        return try {
            launch(command)
            logger.info("reveal_opened", "os" to osFamily())
            RevealOutcome.REVEALED
        } catch (exception: Exception) {
            // Only the exception class is logged, never its message or the path.
            logger.warn("reveal_failed", "reason" to exception.javaClass.simpleName)
            RevealOutcome.FAILED
        }
    }

    /**
     * Opens the file itself in its default app via the OS native launcher — the
     * same never-crash contract as [reveal]: a missing path or any launch fault
     * degrades to [RevealOutcome] instead of crashing. Exit status is not
     * inspected.
     */
    override fun open(path: String): RevealOutcome {
        val file = try {
            Path.of(path)
        } catch (exception: InvalidPathException) {
            logger.warn("open_not_a_path")
            return RevealOutcome.FAILED
        }
        if (!Files.exists(file)) {
            logger.info("open_missing")
            return RevealOutcome.MISSING
        }
        val absolute = file.toAbsolutePath().toString()
        val command = when {
            isMac() -> listOf("open", absolute)
            isWindows() -> listOf("explorer", absolute)
            else -> listOf("xdg-open", absolute)
        }
        return try {
            launch(command)
            logger.info("open_started", "os" to osFamily())
            // open reuses REVEALED as its success value.
            RevealOutcome.REVEALED
        } catch (exception: Exception) {
            logger.warn("open_failed", "reason" to exception.javaClass.simpleName)
            RevealOutcome.FAILED
        }
    }

    // This is a case-insensitive substring test. Mac is tested before Windows wherever both are
    // checked.
    private fun isMac(): Boolean = osName.lowercase().contains("mac")

    private fun isWindows(): Boolean = osName.lowercase().contains("win")

    // Coarse, non-identifying family bucket only — never the raw os.name.
    private fun osFamily(): String = when {
        isMac() -> "mac"
        isWindows() -> "windows"
        else -> "other"
    }
}
