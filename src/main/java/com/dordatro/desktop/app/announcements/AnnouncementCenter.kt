/*
 * Holds a capped list of announcements and exposes it as a read-only StateFlow; show appends and
 * trims to the newest entries, dismiss removes by id.
 */
package com.dordatro.desktop.app.announcements

import com.dordatro.desktop.ui.components.StatusKind
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Small bounded queue of announcements; only the newest ones are kept. */
internal class AnnouncementCenter {
    private val ids = AtomicLong()
    private val pending = MutableStateFlow<List<Announcement>>(emptyList())
    val queue: StateFlow<List<Announcement>> = pending.asStateFlow()

    fun show(
        text: String,
        kind: StatusKind = StatusKind.Ok,
        action: AnnouncementAction? = null,
        visibleSeconds: Int? = null,
    ): Announcement {
        // The atomic counter gives ids starting at 1 that stay unique across concurrent callers.
        val announcement = Announcement(ids.incrementAndGet(), text, kind, action, visibleSeconds)
        // update retries under contention; with three already queued, adding a fourth drops the
        // oldest.
        pending.update { items -> (items + announcement).takeLast(MAX_PENDING) }
        return announcement
    }

    fun dismiss(id: Long) {
        // An unknown id leaves the list unchanged.
        pending.update { items -> items.filterNot { it.id == id } }
    }

    private companion object {
        const val MAX_PENDING = 3
    }
}
