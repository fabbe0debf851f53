package com.dordatro.desktop.core.reporting

import com.dordatro.desktop.core.logging.Logger

/** Logs answer feedback that is kept local instead of being sent. */
public class TestBuildEventLog(
    private val log: Logger,
    private val delivery: () -> NoteDelivery,
) {
    public fun record(event: UsageEvent) {
        // Only answer feedback is logged, and only while delivery is LOCAL_ONLY; delivery is read
        // again on each call, so a change applies to the next event.
        if (event !is UsageEvent.AnswerFeedback || delivery() != NoteDelivery.LOCAL_ONLY) return

        // The event name, its properties, the undelivered marker and the quoted note, if any.
        log.info(
            EVENT,
            *(listOf("event" to event.name) +
                event.properties.map { (k, v) -> k to v } +
                ("delivered" to false) +
                listOfNotNull(event.note?.let { "note" to "\"$it\"" }))
                .toTypedArray(),
        )
    }

    public companion object {
        public const val EVENT: String = "usage_event_not_sent"
    }
}
