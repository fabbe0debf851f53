package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.SecurityEvent
import com.dordatro.desktop.core.platform.OsNotifier

/**
 * Shows an OS notification for each new security event whose type has a title.
 * Events of other types are not notified, and nothing is notified during the
 * initial backfill.
 */
class SecurityEventNotifier(
    private val osNotifier: OsNotifier,
    private val titleFor: (String) -> String?,
    private val body: String,
) {
    fun notifyNew(events: List<SecurityEvent>, initialBackfill: Boolean) {
        if (initialBackfill) return
        for (event in events) {
            // A type with no title skips only that event, and the remaining events are still
            // notified.
            osNotifier.notify(titleFor(event.eventType) ?: continue, body)
        }
    }
}
