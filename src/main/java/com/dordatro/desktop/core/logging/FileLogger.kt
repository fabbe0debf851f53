package com.dordatro.desktop.core.logging

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.time.Instant

/**
 * Appends human-readable lines to a file (under the OS app-data directory, see [inAppData])
 * so logs survive an app restart.
 *
 * Still structured: callers pass an event name plus typed fields, exactly like [Logger].
 * A failing cause is followed by its stack frames.
 *
 * Also delivers every call to a [delegate] (a [ConsoleLogger] by default) so development
 * output is unchanged. File write failures are swallowed.
 */
class FileLogger(
    private val file: Path,
    private val delegate: Logger = ConsoleLogger(),
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) : Logger {

    /**
     * Per-instance lock: it serializes rotation and append within this logger, but not across two
     * loggers sharing one file.
     */
    private val lock = Any()

    override fun info(event: String, vararg fields: Pair<String, Any?>) {
        delegate.info(event, *fields)
        append("INFO", event, null, fields)
    }

    /**
     * The warn overload taking a cause is not overridden, so a warn's cause never reaches the
     * file.
     */
    override fun warn(event: String, vararg fields: Pair<String, Any?>) {
        delegate.warn(event, *fields)
        append("WARN", event, null, fields)
    }

    override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) {
        delegate.error(event, cause, *fields)
        append("ERROR", event, cause, fields)
    }

    private fun append(
        level: String,
        event: String,
        cause: Throwable?,
        fields: Array<out Pair<String, Any?>>,
    ) {
        val rendered = fields.joinToString(" ") { "${it.first}=${it.second}" }
        val causeSuffix = if (cause != null) " cause=${cause::class.simpleName}" else ""
        // Built outside the lock; the summary line ends in a newline and each frame line adds its
        // own.
        val line = "${Instant.now()} $level $event $rendered$causeSuffix".trimEnd() + "\n" + stack(cause)

        synchronized(lock) {
            // A rotation failure also skips the write; only IOException is swallowed, other
            // exceptions reach the caller.
            try {
                rotateIfLarge()
                Files.writeString(
                    file,
                    line,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND,
                )
            } catch (io: IOException) {
                // Best effort — the delegate already received the event when no file is available.
            }
        }
    }

    /**
     * Renders [cause] plus each `caused by` link (cycle-guarded) as indented stack frames,
     * at most [MAX_FRAMES] per throwable.
     */
    private fun stack(cause: Throwable?): String {
        if (cause == null) return ""
        val seen = LinkedHashSet<Throwable>()
        // takeWhile stops at the first throwable already seen, so a cycle A → B → A renders A and
        // B only.
        return generateSequence(cause) { it.cause }
            .takeWhile { seen.add(it) }
            .withIndex()
            .joinToString("") { (i, t) ->
                buildString {
                    // The first throwable gets no header because its class is already on the
                    // summary line.
                    if (i > 0) appendLine("  caused by ${t::class.java.name}")
                    // Frames past MAX_FRAMES are dropped with no marker.
                    t.stackTrace.take(MAX_FRAMES).forEach { appendLine("    at ${it.frame()}") }
                }
            }
    }

    /** `Class.method(File:line)` frame notation. */
    private fun StackTraceElement.frame(): String = "$className.$methodName($fileName:$lineNumber)"

    /** One-deep rotation keeps the file bounded — the previous log survives as `<name>.1`. */
    private fun rotateIfLarge() {
        // Checked before writing, so the file can pass maxBytes by one entry; the default is
        // 2,097,152 bytes.
        if (Files.exists(file) && Files.size(file) >= maxBytes) {
            val rotated = file.resolveSibling("${file.fileName}.1")
            // REPLACE_EXISTING discards the older `.1`, so at most two log files exist.
            Files.move(file, rotated, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        const val LOG_FILE_NAME = "dordatro.log"
        const val DEFAULT_MAX_BYTES = 2L * 1024 * 1024
        private const val MAX_FRAMES = 40

        /** A [FileLogger] writing [LOG_FILE_NAME] in [appDataDirectory], or [delegate] alone if that fails. */
        fun inAppData(appDataDirectory: Path, delegate: Logger = ConsoleLogger()): Logger =
            try {
                FileLogger(appDataDirectory.resolve(LOG_FILE_NAME), delegate)
            } catch (e: IOException) {
                delegate
            }
    }
}
