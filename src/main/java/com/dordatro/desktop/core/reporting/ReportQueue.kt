package com.dordatro.desktop.core.reporting

import com.dordatro.desktop.core.logging.Logger
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The on-disk buffer of reports. Every entry is its own JSON file, so a partial write can only ever
 * damage one entry.
 *
 * Layout is `<epochMillis:013>_<kind>_<id>.json`. The zero-padded timestamp makes a lexicographic sort a
 * chronological one, so "oldest first" is sorting a directory listing with no parsing.
 *
 * The queue is bounded by [maxFiles] and [maxBytes]: when it overflows, the oldest non-failure entries
 * are dropped first, so failures are kept as long as anything else can be given up.
 *
 * All access is guarded by one monitor.
 */
internal class ReportQueue(
    private val directory: Path,
    private val maxFiles: Int,
    private val maxBytes: Long,
    private val logger: Logger,
) {
    private val lock = Any()

    /**
     * Persists [report] as a single JSON file, then trims the queue back under its bounds.
     *
     * IO failures are logged, not thrown.
     */
    fun write(report: Report) = synchronized(lock) {
        try {
            Files.createDirectories(directory)
            val target = directory.resolve(fileName(report))
            // Write to a sibling temp file and rename it into place, so a crash mid-write can never leave a
            // half-written .json behind.
            val temp = directory.resolve(target.name + TEMP_SUFFIX)
            // The temp name ends in ".json.tmp", so the "*.json" listing never sees it. A leftover
            // temp file is only removed by clear().
            Files.writeString(temp, JSON.encodeToString(report), StandardCharsets.UTF_8)
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            trim()
        } catch (e: IOException) {
            logger.warn("reporting_queue_write_failed", "cause" to e::class.simpleName)
        }
    }

    /** The oldest [limit] reports, read but not removed. Entries that fail to parse are deleted and skipped. */
    fun pending(limit: Int): List<Report> = synchronized(lock) {
        // The limit is applied before parsing, so entries that are unreadable or corrupt make the
        // result shorter than the limit.
        entries().take(limit).mapNotNull { read(it) }
    }

    /** Deletes the on-disk entries for the given report [ids]. */
    fun remove(ids: Collection<String>) {
        if (ids.isEmpty()) return
        synchronized(lock) {
            val wanted = ids.toSet()
            entries().filter { idOf(it) in wanted }.forEach(::delete)
        }
    }

    /** Empties the queue entirely. */
    fun clear() = synchronized(lock) {
        if (Files.isDirectory(directory)) directory.listDirectoryEntries().forEach(::delete)
    }

    /** The current entry count. */
    fun size(): Int = synchronized(lock) { entries().size }

    private fun read(path: Path): Report? = try {
        JSON.decodeFromString(Report.serializer(), Files.readString(path, StandardCharsets.UTF_8))
    } catch (e: IOException) {
        // Transient: leave it for a later read rather than discard it.
        logger.warn("reporting_queue_read_failed", "cause" to e::class.simpleName)
        // The file stays on disk, so pending() returns it again later.
        null
    } catch (e: SerializationException) {
        // A corrupt entry will never parse; remove it so it cannot wedge the queue forever.
        logger.warn("reporting_queue_entry_corrupt", "cause" to e::class.simpleName)
        delete(path)
        null
    } catch (e: IllegalArgumentException) {
        logger.warn("reporting_queue_entry_corrupt", "cause" to e::class.simpleName)
        delete(path)
        null
    }

    /** Drops the oldest non-failure entries while over either bound, falling back to the oldest entry. */
    private fun trim() {
        var files = entries()
        var bytes = files.sumOf { Files.size(it) }
        while (files.isNotEmpty() && (files.size > maxFiles || bytes > maxBytes)) {
            // Oldest routine (non-failure) entry sits at the front of the lexicographic order; a failure is
            // only dropped when nothing routine is left to give up.
            val victim = files.firstOrNull { kindOf(it)?.isFailure == false } ?: files.first()
            bytes -= Files.size(victim)
            delete(victim)
            // The victim leaves the list even if its delete failed, so every pass shrinks the list
            // and the loop always ends.
            files = files - victim
        }
    }

    /** The `.json` entries in submission order (oldest first), or empty if the directory does not exist yet. */
    private fun entries(): List<Path> =
        if (!Files.isDirectory(directory)) emptyList()
        else directory.listDirectoryEntries("*$SUFFIX").sortedBy { it.name }

    private fun delete(path: Path) {
        try {
            Files.deleteIfExists(path)
        } catch (e: IOException) {
            logger.warn("reporting_queue_delete_failed", "cause" to e::class.simpleName)
        }
    }

    private fun fileName(report: Report): String {
        // An unparsable occurredAt becomes 0, so the entry sorts ahead of every dated one and is
        // the first of its class to be trimmed. For example, 42 millis gives "0000000000042".
        val millis = runCatching { Instant.parse(report.occurredAt).toEpochMilli() }.getOrDefault(0L)
        return "%013d_%s_%s$SUFFIX".format(millis, report.kind.name, report.id)
    }

    /** Recovers a report's kind from its file name (the segment between the timestamp and the id). */
    private fun kindOf(path: Path): ReportKind? {
        val part = path.name.split('_').getOrNull(1) ?: return null
        return ReportKind.entries.firstOrNull { it.name == part }
    }

    /**
     * Kind names and the timestamp contain no underscore, so everything after the second one is
     * the id, even when the id has underscores itself.
     */
    private fun idOf(path: Path): String = path.name.removeSuffix(SUFFIX).substringAfter('_').substringAfter('_')

    private companion object {
        const val SUFFIX = ".json"
        const val TEMP_SUFFIX = ".tmp"

        // Lenient on the read side: unknown fields in a stored entry are ignored.
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
