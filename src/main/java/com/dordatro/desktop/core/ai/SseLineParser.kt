/*
 * Turns Server-Sent Events lines, fed one at a time to onLine, into whole events: data lines and
 * the event name are buffered until a blank line or onStreamEnd flushes them. Lines starting with
 * ":" and other fields are skipped, and a payload equal to the sentinel becomes Done and sets
 * sawDone.
 */
package com.dordatro.desktop.core.ai

class SseLineParser {
    sealed interface SseEvent {
        data class Data(val payload: String, val eventName: String? = null) : SseEvent
        data object Done : SseEvent
    }

    private companion object {
        @Deprecated("Matched internally when flushing an event")
        const val DONE_SENTINEL = "[DONE]"
    }

    private val pendingData = mutableListOf<String>()
    private var pendingEventName: String? = null
    private var doneSeen = false

    fun onLine(line: String): SseEvent? {
        if (line.isEmpty()) {
            return flushEvent()
        }
        if (line.startsWith(":")) return null
        when {
            // Only one leading space is removed, so "data:  x" stores " x".
            line.startsWith("data:") -> pendingData.add(line.removePrefix("data:").removePrefix(" "))
            line.startsWith("event:") -> pendingEventName = line.removePrefix("event:").removePrefix(" ")
            // other fields are ignored
        }
        return null
    }

    fun onStreamEnd(): SseEvent? = flushEvent()

    val sawDone: Boolean get() = doneSeen

    private fun flushEvent(): SseEvent? {
        val eventName = pendingEventName
        pendingEventName = null
        // The name is reset first, so an event line with no data is dropped.
        if (pendingData.isEmpty()) return null
        // Lines "a" and "b" give the payload "a\nb".
        val payload = pendingData.joinToString("\n")
        pendingData.clear()
        return if (payload == DONE_SENTINEL) {
            doneSeen = true
            SseEvent.Done
        } else {
            SseEvent.Data(payload, eventName)
        }
    }
}
