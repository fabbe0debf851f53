package com.dordatro.desktop.core.reporting

import java.time.Clock
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * A bounded ring of the last [capacity] events. The event name and fields are passed
 * through [SafeValue] as they enter. Thread-safe: the ring is written from any thread
 * and read at capture time.
 */
class Breadcrumbs(
    private val capacity: Int,
    private val clock: Clock = Clock.systemUTC(),
) {
    private val lines = ArrayDeque<String>(capacity.coerceAtLeast(1))
    private val lock = Any()

    /** Record one event; the oldest line is dropped once the ring is full. */
    fun add(level: String, event: String, fields: Array<out Pair<String, Any?>>) {
        // With zero capacity nothing is recorded, and no formatting work is done.
        if (capacity == 0) return
        val rendered = fields.joinToString(" ") { (key, value) ->
            "${SafeValue.cleanText(key)}=${SafeValue.clean(value)}"
        }
        // The line is built outside the lock so SafeValue and formatting never hold it. trimEnd
        // drops the trailing space left when fields is empty.
        val line = "${TIME.format(clock.instant())} $level ${SafeValue.cleanText(event)} $rendered".trimEnd()
        synchronized(lock) {
            // Removing at most one line per add keeps the size at capacity once full.
            if (lines.size == capacity) lines.removeFirst()
            lines += line
        }
    }

    /** The ring, oldest first. */
    fun snapshot(): List<String> = synchronized(lock) { lines.toList() }

    private companion object {
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
    }
}
